/*
 * Asks the server whether a card reader needs a firmware update, then downloads the chosen
 * firmware files and their optional signatures. getFirmwareUpdateInfo posts an RPC action to the
 * endpoint resolved for the reader firmware API and reports through OnFirmwareInfoResult.
 * startFirmwareDownload runs the downloads on an AsyncTask and reports through
 * OnFirmwareDownloadResult. The controller keeps only the most recently started task, and
 * cancelFirmwareDownload acts on that one.
 */
package com.fenvevo.merchant.controllers;

import android.os.AsyncTask;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.FirmwareBytes;
import com.fenvevo.merchant.Models.FirmwareFile;
import com.fenvevo.merchant.Models.FirmwareInfo;
import com.fenvevo.merchant.Network.NetworkUtils;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetFirmwareUpdateInfo;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetFirmwareUpdateInfo;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.helpers.EndpointResolver;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.util.InputStreamUtil;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FirmwareDownloadController {

	private DownloadFirmwareTask mDownloadFirmwareAsyncTask;

	public interface OnFirmwareInfoResult {
		void onFirmwareUpdateFound(FirmwareInfo fwInfo);

		void onNoFirmwareUpdateFound();
	}

	public interface OnFirmwareDownloadResult {
		void onFirmwareDownloadFailed();

		void onFirmwareDownloadSucceeded(List<FirmwareBytes> firmwareList);
	}



	static class FirmwareInfoResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler {

		private final OnFirmwareInfoResult mCallback;

		public FirmwareInfoResponseHandler(OnFirmwareInfoResult callback) {
			mCallback = callback;
		}

		/**
		 * A failed lookup is reported the same way as an up-to-date reader.
		 */
		@Override
		public void onError(rpcEvent ae) {
			mCallback.onNoFirmwareUpdateFound();
		}

		/**
		 * Overridden as empty, so this handler shows nothing on error.
		 */
		@Override
		public void showErrorMessage(rpcEvent ae) {
		}

		/**
		 * Assumes the event is the firmware-info type posted by getFirmwareUpdateInfo; the info's
		 * isUpToDate flag picks which callback runs.
		 */
		@Override
		public void onSuccess(rpcEvent ae) {
			final rpcEventGetFirmwareUpdateInfo updateInfoEvent = (rpcEventGetFirmwareUpdateInfo) ae;

			if (updateInfoEvent.getFirmwareInfo().isUpToDate()) {
				mCallback.onNoFirmwareUpdateFound();
			} else {
				final FirmwareInfo fwInfo = updateInfoEvent.getFirmwareInfo();
				mCallback.onFirmwareUpdateFound(fwInfo);
			}
		}

	}

	/**
	 * Downloads all the firmware files and their signatures.
	 *
	 */
	private static class DownloadFirmwareTask extends
			AsyncTask<List<FirmwareFile>, Void, List<FirmwareBytes>> {

		private OnFirmwareDownloadResult mCallback;

		public DownloadFirmwareTask(OnFirmwareDownloadResult callback) {
			mCallback = callback;
		}

		/**
		 * A cancelled task reports failure here; on Android, onPostExecute is then not called, so
		 * only one callback fires.
		 */
		@Override
		protected void onCancelled() {
			mCallback.onFirmwareDownloadFailed();
		}

		/**
		 * Only params[0] is read, and files are fetched one after another. An IOException on any
		 * file discards the whole list and returns null, while an empty input list returns an
		 * empty list that counts as success.
		 */
		@Override
		protected List<FirmwareBytes> doInBackground(
				List<FirmwareFile>... params) {
			List<FirmwareBytes> firmwareList = null;
			try {
				firmwareList = new ArrayList<FirmwareBytes>();

				for (FirmwareFile firmwareFile : params[0]) {
					// Download firmware
					final byte[] firmwareBytes = InputStreamUtil
							.getBytesFromInputStream(NetworkUtils
									.downloadFile(firmwareFile.getFirmwareUrl())
									.body().byteStream());
					final String signatureUrl = firmwareFile.getSignatureUrl();

					// Download signature for that file if there is one
					if (signatureUrl == null) {
						// A missing signature URL yields a FirmwareBytes with a null signature;
						// the constructor takes the signature first and the firmware second.
						firmwareList.add(new FirmwareBytes(null, firmwareBytes));
					} else {
						final byte[] signatureBytes = InputStreamUtil
								.getBytesFromInputStream(NetworkUtils
										.downloadFile(signatureUrl)
										.body().byteStream());
						firmwareList.add(new FirmwareBytes(signatureBytes,
								firmwareBytes));
					}
				}

				return firmwareList;
			} catch (IOException e) {
				Log.e("Error downloading firmware: ", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<FirmwareBytes> firmwareBytes) {
			if (firmwareBytes == null) {
				Log.e("Firmware download failed.");
				mCallback.onFirmwareDownloadFailed();
			} else {
				mCallback.onFirmwareDownloadSucceeded(firmwareBytes);
			}
		}
	}

	public FirmwareDownloadController() {
	}

	/**
	 * Does nothing if no download was started; cancel(false) does not interrupt a running
	 * download, but its result is then routed to onCancelled.
	 */
	public void cancelFirmwareDownload() {
		if (mDownloadFirmwareAsyncTask != null)
			mDownloadFirmwareAsyncTask.cancel(false);
	}

	/**
	 * Get the firmware update info for the given reader.
	 */
	public void getFirmwareUpdateInfo(final OnFirmwareInfoResult callback,
                                      CardReaderDeviceInfo reader) {
		// The action's URL is set before posting, and the result reaches
		// FirmwareInfoResponseHandler.
		rpcActionGetFirmwareUpdateInfo rpcAction = new rpcActionGetFirmwareUpdateInfo(
				reader);
		EndpointResolver.setActionUrlForApi(rpcAction, Directive.Api.TXGW_READER_FW);

		rpcManager.Instance().postAction(rpcAction,
				new FirmwareInfoResponseHandler(callback));
	}

	/**
	 * Start the async task downloading all the firmware files.
	 */
	public void startFirmwareDownload(final OnFirmwareDownloadResult callback,
			List<FirmwareFile> firmwareFilesToDownload) {
		// A new task is built on each call because an AsyncTask can run only once; the field is
		// overwritten, so cancellation reaches only this latest task.
		mDownloadFirmwareAsyncTask = new DownloadFirmwareTask(callback);
		mDownloadFirmwareAsyncTask.execute(firmwareFilesToDownload);
	}


}
