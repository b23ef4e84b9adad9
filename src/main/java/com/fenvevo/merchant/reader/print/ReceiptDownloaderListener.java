/*
 * Callback contract for a receipt image download. Through it, the downloader reports either the
 * downloaded file or the error that stopped the download.
 */
package com.fenvevo.merchant.reader.print;

import java.io.File;

public interface ReceiptDownloaderListener {

    /**
     * Callback when the file download has been finished successfully.
     *
     * @param image Downloaded file.
     */
    void onComplete(File image);

    /**
     * Callback when the file download has failed.
     *
     * @param error Error that occurred during the download.
     */
    void onError(Exception error);
}
