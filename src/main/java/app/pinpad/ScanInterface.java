/*
 * Starts a barcode scan for JavaScript and hands the result back through a broadcast. Each start
 * method stores the callback and writes the timeout into the shared TerminalSettings instance. It
 * then registers a new BarcodeResultReceiver for the "BarcodeResultAction" action and launches the
 * scan. When the "ro.scan.ifscanservicesupport" property is "true", the scan is launched by
 * broadcast to a system scan service; otherwise an in-app activity is started. resultPermission
 * reads the same property to decide which permission the result sender must hold.
 */
package app.pinpad;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JavascriptInterface;

import app.bridge.JsBridgeBase;
import callbacks.BarcodeCallback;
import app.emv.DataUtil;
import app.emv.TerminalSettings;
import app.log.Logger;
import app.scan.ZxingScanActivity;

/**
 * 扫码，考虑使用扫码服务或者是扫码程序
 * */
public class ScanInterface extends JsBridgeBase{

	/**
	 * Callback of the most recent scan request; each start call overwrites it.
	 */
	private BarcodeCallback scanCallback = null;
	/**
	 * Receiver from the latest start call; a new one is created and registered on every call.
	 */
	private BarcodeResultReceiver resultReceiver = null;

	public ScanInterface(Context context){
        Logger.logInfo(ScanInterface.class, "创建扫码句柄");
		mContext = context;
	}

	/**
	 * @see BarcodeCallback
	 * @param timeout - 超时秒数
	 * @param barcodeCallBack - 回调
	 * @throws Exception
	 * */
	@JavascriptInterface
	public void startScan(long timeout, final BarcodeCallback barcodeCallBack) throws Exception{
        Logger.logInfo(ScanInterface.class, "跳转到扫码界面");
		checkLongMin(timeout, "timeout", 0L);
		checkNotNull(barcodeCallBack, "barcodeCallBack");

		scanCallback = barcodeCallBack;
		TerminalSettings terminalSettings = TerminalSettings.getInstance();
		// The timeout travels through the process-wide TerminalSettings instance, not the
		// launching intent, so a later start call overwrites the value of an earlier one.
		terminalSettings.timeoutSeconds = timeout;

		//create broadcast and receiver result
		resultReceiver = new BarcodeResultReceiver(scanCallback, mContext);

		IntentFilter intentFilter = new IntentFilter("BarcodeResultAction");

        if(resultReceiver == null){
            Logger.logInfo(ScanInterface.class, "receiver为空");
        }

        if(mContext==null){
            Logger.logInfo(ScanInterface.class,"mContext为空");
        }

		// Registration happens before the scan is launched, so the receiver is in place before any
		// result can be sent.
		mContext.registerReceiver(resultReceiver, intentFilter, resultPermission(), null);

		//check if the scan service is supported
		String scanServiceSupport = DataUtil.getSystemProperty("ro.scan.ifscanservicesupport", null);
		// Only the exact string "true" selects the service path; an unset property (null) or any
		// other value falls to the local activity.
		if(scanServiceSupport!=null && scanServiceSupport.equals("true")) {
            Logger.logInfo(ScanInterface.class,"存在扫码服务，不使用本地资源");

			String useSpecialScan = DataUtil.getSystemProperty("ro.scan.ifusespecialscan", null);
			// With a scan service present, a second property chooses between a special-scan
			// broadcast and a plain ZXing-scan broadcast.
			if(useSpecialScan!=null && useSpecialScan.equals("true")){
                Logger.logInfo(ScanInterface.class,"系统配置使用特殊扫码！");
				// Falls back to "1" when the property is unset, and is passed on under the same
				// key as the property name.
				final String specialScanType = DataUtil.getSystemProperty("ro.scan.specialscantype", "1");
                Logger.logInfo(ScanInterface.class,"扫码编码"+ specialScanType);
				Intent it = new Intent("android.intent.action.SPECIAL_SCAN");
				it.putExtra("ro.scan.specialscantype", specialScanType);
				mContext.sendBroadcast(it);
			}else{
				Intent it = new Intent("android.intent.action.ZXING_SCAN");
				mContext.sendBroadcast(it);
			}

		} else {

			Intent intent = new Intent();
			// NEW_TASK is required because mContext is a plain Context; starting an activity from
			// a non-Activity context without this flag throws.
			intent.addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(mContext, ZxingScanActivity.class);
			mContext.startActivity(intent);
		}
	}

	/**
	 * @see BarcodeCallback
	 * @param timeout - 超时秒数
	 * @param barcodeCallBack - 回调
	 * @throws Exception
	 * */
	@JavascriptInterface
	public void startScanZbar(long timeout, final BarcodeCallback barcodeCallBack) throws Exception{
        Logger.logInfo(ScanInterface.class, "跳转到扫码界面");
		checkLongMin(timeout, "timeout", 0L);
		checkNotNull(barcodeCallBack, "barcodeCallBack");

		scanCallback = barcodeCallBack;
		TerminalSettings terminalSettings = TerminalSettings.getInstance();
		terminalSettings.timeoutSeconds = timeout;

		//create broadcast and receiver result
		resultReceiver = new BarcodeResultReceiver(scanCallback, mContext);

		IntentFilter intentFilter = new IntentFilter("BarcodeResultAction");

		// Same registration and permission as startScan; only the launch differs, with no
		// special-scan option and a different local activity class.
		mContext.registerReceiver(resultReceiver, intentFilter, resultPermission(), null);

		//check if the scan service is supported
		String scanServiceSupport = DataUtil.getSystemProperty("ro.scan.ifscanservicesupport", null);
		if(scanServiceSupport!=null && scanServiceSupport.equals("true")) {
            Logger.logInfo(ScanInterface.class,"存在扫码服务，不使用本地资源");
			Intent it = new Intent("android.intent.action.ZXING_SCAN");
			mContext.sendBroadcast(it);
		} else {

			Intent intent = new Intent();
			intent.addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(mContext, com.basewin.zbar.a_2.class);
			mContext.startActivity(intent);
		}
	}

	/**
	 * The permission the result's sender must hold: the system's scan service, where there is one, sends the result
	 * from another app (none); else only the program's own scan screen sends it (held by this program alone).
	 * */
	private String resultPermission(){
		String scanServiceSupport = DataUtil.getSystemProperty("ro.scan.ifscanservicesupport", null);
		// Yields null (no permission required) only for the exact string "true"; otherwise the
		// name is built from the package, e.g. package "app.x" gives
		// "app.x.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION".
		return "true".equals(scanServiceSupport) ? null : mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
	}
}
