/*
 * Uploads one or more firmware files to a reader in fixed-size blocks and reports progress and the
 * final result. Callers first set the firmware list, the reader device and optionally the block
 * size. For each file, uploadSignature (or uploadNextFile) sends the signature and uploadBinary
 * sends block 0. After that, each onFileBlockLoaded call sends the next block, posts a progress
 * event on the bus, and reports SUCCESS after the last block. Read failures are reported to the
 * listener as FAILURE.
 */
package com.fenvevo.merchant.controllers;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.FirmwareBytes;
import com.fenvevo.merchant.events.FirmwareFileLoadUpdateEvent;
import com.fenvevo.merchant.events.GarneTecResultEvent;
import com.fenvevo.merchant.util.InputStreamUtil;
import com.fenvevo.readerlib.Devices.GarneTecReaderDevice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class GarneTecFirmwareFileLoadController {

	/**
	 * Used unless setLoadFileBlockSize changes it, which must happen before uploadBinary because
	 * the block count is derived from it.
	 */
	private static final int DEFAULT_LOAD_FILE_BLOCK_SIZE_IN_BYTES = 512;

	private int mLoadFileBlockSizeInBytes = DEFAULT_LOAD_FILE_BLOCK_SIZE_IN_BYTES;
	/**
	 * Grows across all files until resetProgress, so progress and the start time span the whole
	 * firmware set, not a single file.
	 */
	private int mNumOfBytesLoaded;
	private int mTotalByteSize;
	private InputStream mBinaryFileInputStream;
	private int mBlockCount;
	private int mCurrentBlockIndex;
	private long mFileLoadStartTimeMs;
	private List<FirmwareBytes> mFirmwareBytes;
	private GarneTecReaderDevice mGarneTecReaderDevice;
	private FirmwareFileLoadResultListener mFirmwareFileLoadResultListener;

	public GarneTecFirmwareFileLoadController(FirmwareFileLoadResultListener firmwareFileLoadResultListener) {
		mFirmwareFileLoadResultListener = firmwareFileLoadResultListener;
	}

	private void closeFirmwareFileInputStream() {
		if (mBinaryFileInputStream == null) return;
		try {
			mBinaryFileInputStream.close();
		} catch (IOException e) {
			Log.e("IOException during closing stream", e);
		}
	}

	private void onResult(GarneTecResultEvent.Result result) {
		Log.d("onResult() " + result);
		mFirmwareFileLoadResultListener.onFileLoadResult(result);
	}

	public void cleanup() {
		closeFirmwareFileInputStream();
	}

	public boolean hasFirmwareBytes() {
		return mFirmwareBytes != null;
	}

	public void onFileBlockLoaded() {
		// The post-increment logs the block just acknowledged, then moves the index on to the
		// block to send next.
		Log.d("Block " + mCurrentBlockIndex++ + " successfully loaded");

		mNumOfBytesLoaded += mLoadFileBlockSizeInBytes;
		float percentage = (float) mNumOfBytesLoaded / mTotalByteSize;
		long currentTime = System.currentTimeMillis();
		long elapsedTime = currentTime - mFileLoadStartTimeMs;
		// Projects the remaining time linearly: after 512 of 2048 bytes in 1000 ms, p is 0.25 and
		// the result is 1000 / 0.25 * 0.75 = 3000 ms.
		long timeLeft = (long) (elapsedTime / percentage * (1 - percentage));
		CoreState.getBus().post(new FirmwareFileLoadUpdateEvent(timeLeft, (int) (percentage * 100)));

		try {
			if (mCurrentBlockIndex <= mBlockCount) {
				// The final block reads whatever is left in the stream instead of a full block and
				// asks the reader to reset immediately.
				boolean instantReset = mCurrentBlockIndex == mBlockCount;
				byte[] bytes;
				if (instantReset) {
					bytes = InputStreamUtil.getBytesFromInputStream(mBinaryFileInputStream);
				} else {
					Log.d(String.format("Sending block %s to reader", mCurrentBlockIndex));
					bytes = InputStreamUtil.getBytesFromInputStream(mBinaryFileInputStream, mLoadFileBlockSizeInBytes);
				}
				mGarneTecReaderDevice.loadFile(bytes, instantReset);
			} else {
				// Reached once the index passes mBlockCount, meaning the last block has been
				// acknowledged.
				onResult(GarneTecResultEvent.Result.SUCCESS);
			}
		} catch (IOException e) {
			Log.e("IOException during uploading bin file:", e);
			mFirmwareFileLoadResultListener.onFileLoadResult(GarneTecResultEvent.Result.FAILURE);
		}
	}

	public void resetProgress() {
		mNumOfBytesLoaded = 0;
	}

	public void setFirmwareBytes(List<FirmwareBytes> firmwareBytes) {
		this.mFirmwareBytes = firmwareBytes;
		
		// The total counts binary bytes of every file; signature bytes are excluded from progress.
		int totalByteCount = 0;
		for (FirmwareBytes bytes : firmwareBytes) {
			totalByteCount += bytes.getBinaryBytes().length;
		}
		this.mTotalByteSize = totalByteCount;
	}

	public void setLoadFileBlockSize(int numBytesPerBlock) {
		this.mLoadFileBlockSizeInBytes = numBytesPerBlock;
	}

	public void setGarneTecReaderDevice(GarneTecReaderDevice garneTecReaderDevice) {
		this.mGarneTecReaderDevice = garneTecReaderDevice;
	}

	public void uploadBinary(int index) {
		try {
			FirmwareBytes firmwareBytes = mFirmwareBytes.get(index);

			byte[] binaryBytes = firmwareBytes.getBinaryBytes();
			// Index of the last block: 1300 bytes at 512 per block give 1299 / 512 = 2, so blocks
			// 0 and 1 carry 512 bytes and block 2 carries 276.
			mBlockCount = (int) ((binaryBytes.length - 1) / mLoadFileBlockSizeInBytes);

			Log.d("    fileSize: " + binaryBytes.length);
			Log.d(" mBlockCount: " + mBlockCount);

			mBinaryFileInputStream = new ByteArrayInputStream(binaryBytes);

			byte[] bytesToLoad = InputStreamUtil.getBytesFromInputStream(mBinaryFileInputStream, mLoadFileBlockSizeInBytes);
			mCurrentBlockIndex = 0;
			// The start time is taken only when nothing has been loaded yet, so later files keep
			// the first file's start.
			if (mNumOfBytesLoaded == 0) {
				mFileLoadStartTimeMs = System.currentTimeMillis();
			}
			// A file of at most one block (mBlockCount 0) is sent with the reset flag on its first
			// and only block.
			mGarneTecReaderDevice.loadFile(bytesToLoad, mBlockCount == 0);
		} catch (IOException e) {
			Log.e("IOException during reading bin resource");
			mFirmwareFileLoadResultListener.onFileLoadResult(GarneTecResultEvent.Result.FAILURE);
		}
	}

	public void uploadNextFile(int fileIndex) {
		uploadSignature(fileIndex);
	}

	public void uploadSignature(int fileIndex) {
		// Throws if setFirmwareBytes was not called first or the index is outside the list.
		FirmwareBytes firmwareBytes = mFirmwareBytes.get(fileIndex);

		byte[] signatureBytes = firmwareBytes.getSignatureBytes();
		mGarneTecReaderDevice.prepareFileLoad(signatureBytes);
	}

	public interface FirmwareFileLoadResultListener {
		void onFileLoadResult(GarneTecResultEvent.Result result);
	}
}
