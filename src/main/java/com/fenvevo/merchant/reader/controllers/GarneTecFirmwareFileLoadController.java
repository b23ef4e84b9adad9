/*
 * Sends firmware binaries to a GarneTec reader block by block and reports progress and the
 * outcome. The caller stores the downloaded files with setFirmwareBytes. uploadSignature then
 * sends a file's signature through prepareFileLoad, and uploadBinary opens that file's binary as a
 * stream and sends the first block. Each onFileBlockLoaded call sends the next block until every
 * block is acknowledged, then reports SUCCESS to the listener. After each block, progress and an
 * estimated remaining time are posted on the shared bus. The device, block size and byte list must
 * be set before any upload, and cleanup closes the stream.
 */
package com.fenvevo.merchant.reader.controllers;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.events.CardReaderResultEvent;
import com.fenvevo.merchant.reader.events.FirmwareFileLoadUpdateEvent;
import com.fenvevo.merchant.reader.models.FirmwareBytes;
import com.fenvevo.merchant.reader.util.InputStreamUtil;
import com.fenvevo.reader.core.Devices.GarneTecReaderDevice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class GarneTecFirmwareFileLoadController {
    /**
     * This size both splits the stream and advances the loaded-byte counter; it stays 512 unless
     * setLoadFileBlockSize changes it.
     */
    private int mLoadFileBlockSizeInBytes = DEFAULT_LOAD_FILE_BLOCK_SIZE_IN_BYTES;

    private FirmwareFileLoadResultListener mFirmwareFileLoadResultListener;
    private GarneTecReaderDevice mGarneTecReaderDevice;
    private InputStream mBinaryFileInputStream;

    private List<FirmwareBytes> mFirmwareBytes;
    /**
     * Index of the last block of the current file, so blocks run from 0 to mBlockCount inclusive.
     */
    private int mBlockCount;
    private int mCurrentBlockIndex;
    /**
     * Sum of the binary lengths of all files, so the percentage covers the whole update rather
     * than one file.
     */
    private int mTotalByteSize;
    private int mNumOfBytesLoaded;
    private long mFileLoadStartTimeMs;

    private static final int DEFAULT_LOAD_FILE_BLOCK_SIZE_IN_BYTES = 512;

    public GarneTecFirmwareFileLoadController(FirmwareFileLoadResultListener firmwareFileLoadResultListener) {
        mFirmwareFileLoadResultListener = firmwareFileLoadResultListener;
    }

    public void cleanup() {
        closeFirmwareFileInputStream();
    }

    public boolean hasFirmwareBytes() {
        return mFirmwareBytes != null;
    }

    public void onFileBlockLoaded() {
        new StringBuilder("Block ").append(mCurrentBlockIndex++).append(" successfully loaded");

        // A full block is counted for every acknowledgement, including the last one, which may be
        // shorter.
        mNumOfBytesLoaded += mLoadFileBlockSizeInBytes;

        // Update progress
        float percentageUploaded = (float) mNumOfBytesLoaded / (float) mTotalByteSize;
        // Basic estimation from the elapsed time and the uploaded fraction
        long estimatedTimeRemaining = (long) ((System.currentTimeMillis() - mFileLoadStartTimeMs) / percentageUploaded * (1 - percentageUploaded));

        // Example: 1024 of 4096 bytes loaded after 2000 ms gives a fraction of 0.25, so the
        // remaining time is 2000 / 0.25 * 0.75 = 6000 ms at 25 percent.
        ReaderModuleCoreState.getBus().k(new FirmwareFileLoadUpdateEvent(estimatedTimeRemaining, (int) (percentageUploaded * 100f)));

        try {
            // Example: a 1200-byte file with 512-byte blocks has mBlockCount 2. The
            // acknowledgements of blocks 0 and 1 send blocks 1 and 2, and the acknowledgement of
            // block 2 reports SUCCESS.
            if (mCurrentBlockIndex <= mBlockCount) {
                final boolean endOfFile = mCurrentBlockIndex == mBlockCount;
                byte[] data;
                if (endOfFile) {
                    // The last block reads whatever is left in the stream instead of a fixed size.
                    data = InputStreamUtil.getBytesFromInputStream(mBinaryFileInputStream);
                } else {
                    final int heapIndex = mCurrentBlockIndex;
                    String.format("Sending block %s to reader", heapIndex);
                    data = InputStreamUtil.getBytesFromInputStream(mBinaryFileInputStream, mLoadFileBlockSizeInBytes);
                }
                mGarneTecReaderDevice.loadFile(data, endOfFile);
            } else {
                onResult(CardReaderResultEvent.Result.SUCCESS);
            }
        } catch (IOException e) {
            Log.e("IOException during uploading bin file:", e);
            // A read error bypasses onResult and goes straight to the listener as FAILURE.
            mFirmwareFileLoadResultListener.onFileLoadResult(CardReaderResultEvent.Result.FAILURE);
        }
    }

    public void resetProgress() {
        // Zero here is what makes the next uploadBinary record a fresh start time.
        mNumOfBytesLoaded = 0;
    }

    public void setFirmwareBytes(List<FirmwareBytes> firmwareBytes) {
        mFirmwareBytes = firmwareBytes;

        int totalByteSize = 0;
        // firmwareBytes must not be null; an empty list leaves the total at 0.
        for (FirmwareBytes firmwareBytesObject : firmwareBytes) {
            totalByteSize += firmwareBytesObject.getBinaryBytes().length;
        }
        mTotalByteSize = totalByteSize;
    }

    public void setLoadFileBlockSize(int loadFileBlockSize) {
        mLoadFileBlockSizeInBytes = loadFileBlockSize;
    }

    public void setGarneTecReaderDevice(GarneTecReaderDevice garneTecReaderDevice) {
        mGarneTecReaderDevice = garneTecReaderDevice;
    }

    public void uploadBinary(int firmwareIndex) {
        byte[] data;
        try {
            FirmwareBytes firmwareBytes = mFirmwareBytes.get(firmwareIndex);
            byte[] fileBytes = firmwareBytes.getBinaryBytes();
            // Example: a 512-byte file gives (512 - 1) / 512 = 0, so the first block is also the
            // last.
            mBlockCount = (fileBytes.length - 1) / mLoadFileBlockSizeInBytes;

            new StringBuilder("    fileSize: ").append(fileBytes.length);
            new StringBuilder(" mBlockCount: ").append(mBlockCount);

            mBinaryFileInputStream = new ByteArrayInputStream(fileBytes);
            data = InputStreamUtil.getBytesFromInputStream(mBinaryFileInputStream, mLoadFileBlockSizeInBytes);

            mCurrentBlockIndex = 0;
            // The start time is taken only while nothing is loaded yet, so the estimate spans
            // every file of one update.
            if (mNumOfBytesLoaded == 0) {
                mFileLoadStartTimeMs = System.currentTimeMillis();
            }
            // End of file is flagged at once when the whole binary fits in one block.
            mGarneTecReaderDevice.loadFile(data, mBlockCount == 0);
        } catch (IOException e) {
            Log.e("IOException during reading bin resource");
            mFirmwareFileLoadResultListener.onFileLoadResult(CardReaderResultEvent.Result.FAILURE);
        }
    }

    public void uploadNextFile(int fileIndex) {
        // Each file starts with its signature; the device's prepare-load reply is what leads the
        // caller to uploadBinary.
        uploadSignature(fileIndex);
    }

    public void uploadSignature(int signatureIndex) {
        FirmwareBytes firmwareBytes = mFirmwareBytes.get(signatureIndex);
        byte[] signature = firmwareBytes.getSignatureBytes();
        mGarneTecReaderDevice.prepareFileLoad(signature);
    }

    private void closeFirmwareFileInputStream() {
        // Before the first uploadBinary there is no stream to close.
        if (mBinaryFileInputStream == null) {
            return;
        }
        try {
            mBinaryFileInputStream.close();
        } catch (IOException e) {
            Log.e("IOException during closing stream", e);
        }
    }

    private void onResult(CardReaderResultEvent.Result result) {
        new StringBuilder("onResult() ").append(result);
        mFirmwareFileLoadResultListener.onFileLoadResult(result);
    }

    public interface FirmwareFileLoadResultListener {
        void onFileLoadResult(CardReaderResultEvent.Result result);
    }
}
