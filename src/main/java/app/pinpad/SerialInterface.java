/*
 * Exposes one tty serial device to JavaScript. open picks the device node by Android SDK level and
 * opens it. init then configures either USB-virtual mode or baud, data-bit, parity and stop-bit
 * settings. sendData writes a whole buffer, and readData polls until data arrives or a timeout
 * passes. All methods share the single TtyDevice field, so open must come first; init, sendData,
 * readData and close each throw if the device is absent or not opened. Failures surface only as
 * exceptions with Chinese/English localized messages, and every boolean result that is returned is
 * true.
 */
package app.pinpad;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.odm.tty.TtyDevice;

import app.bridge.JsBridgeBase;
import app.emv.HexUtil;
import app.i18n.I18n;
import app.log.Logger;

/**串口读交互*/
public class SerialInterface extends JsBridgeBase{

	/**
	 * Null until the first open; each open replaces it with a new handle.
	 */
	private TtyDevice device;

	public SerialInterface(Context context){
		mContext = context;
		int value = android.os.Build.VERSION.SDK_INT;
        Logger.logInfo(SerialInterface.class, "安卓sdk版本 " + value);
	}

	/**
	 * A negative timeout means never time out; readData itself rejects negatives through checkMin,
	 * so this branch serves other callers. Each call is logged, so every poll in readData writes a
	 * log line.
	 */
	private boolean isTimeout(long beginTime, int timeout) {
        Logger.logInfo(SerialInterface.class, "isTimeout: beginTime = " + beginTime + " timeout = " + timeout);
		if (timeout < 0) {
			return false;
		}

		// Allows 20 ms of slack beyond the timeout, e.g. begin 1000 with timeout 500 is still
		// false at 1520 and true from 1521.
		if (System.currentTimeMillis() - beginTime > timeout + 20) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 打开串口
	 * @return 成功失败不返回，通过catch获取
	 * @throws Exception
	 */
    @JavascriptInterface
    public boolean open() throws Exception {
        // Reopening first closes a still-open handle so the old descriptor is not left open; the
        // close status is ignored here.
        if (device != null && device.isOpened()) {
            device.ttyClose();
        }
        // Below API level 22 the node is /dev/ttyGS1; from 22 up it is /dev/ttyGS0.
        if (android.os.Build.VERSION.SDK_INT < 22) {
            Logger.logInfo(SerialInterface.class, "/dev/ttyGS1串口");
            device = new TtyDevice("/dev/ttyGS1");
        } else {
            Logger.logInfo(SerialInterface.class, "/dev/ttyGS10串口");
            device = new TtyDevice("/dev/ttyGS0");
        }

        int status = device.ttyOpen(1026);
        // Only a negative status counts as failure; zero or positive is success.
        if (status < 0){
            Logger.logInfo(SerialInterface.class, "open1 error: " + status);
            throw new Exception(I18n.getInstance().localize("ttyOpen失败 " + status, "ttyOpen failure " + status));
        }

        return true;
    }

	/**
	 * 关闭串口
	 * @return 成功失败不返回，通过catch获取
	 * @throws Exception
	 */
    @JavascriptInterface
    public boolean close() throws Exception {
        Logger.logInfo(SerialInterface.class, "close");
        if(device == null || !device.isOpened()) {
            Logger.logInfo(SerialInterface.class, "not opened");
            throw new Exception(I18n.getInstance().localize("串口未打开", "Unopened serial port"));
        }

        // Any non-zero status fails; the device field is kept either way, so a later call still
        // sees the same handle.
        int status = device.ttyClose();
        if (status != 0){
            Logger.logInfo(SerialInterface.class, "init error: " + status);
            throw new Exception(I18n.getInstance().localize("串口关闭失败", "Serial port closure failed"));
        }

        return true;
    }

	/**
	 * 初始化参数
	 * @param baudRate - 波特率
	 * @return 成功失败不返回，通过catch获取
	 * @throws Exception
	 */
    @JavascriptInterface
    public boolean init(int baudRate, byte dataBits, byte stopBits, byte parity, boolean usb) throws Exception {
        Logger.logInfo(SerialInterface.class, "init");
        if(device == null || !device.isOpened()) {
            Logger.logInfo(SerialInterface.class, "init error, not opened");
            throw new Exception(I18n.getInstance().localize("init失败,串口未打开", "Init failed and the string is not opened"));
        }

		// In USB mode the baudRate, dataBits, stopBits and parity arguments are not used.
		if(usb){ //usb虚拟串口
            int isOk = 0;
            isOk = device.ttyUsbInit(true);
            if (isOk != 0){
                Logger.logInfo(SerialInterface.class, "open2 error: " + isOk);
                throw new Exception(I18n.getInstance().localize("ttyUsbInit失败 " + isOk, "ttyUsbInit failure " + isOk));
            }
        } else{
		    // ttyInit takes parity before stopBits, the reverse of this method's parameter order.
		    int isOk = device.ttyInit(baudRate, dataBits, parity, stopBits);
            if(isOk != 0) {
                Logger.logInfo(SerialInterface.class, "init error: " + isOk);
                throw new Exception(I18n.getInstance().localize("ttyInit失败 " + isOk, "ttyInit failure " + isOk));

            }
		}

        return true;
	}

	/**
	 * 发送数据
	 * @param data - 发送数据
	 * @return 成功失败不返回，通过catch获取
	 * @throws Exception
	 */
    @JavascriptInterface
    public boolean sendData(byte[] data) throws Exception{
        Logger.logInfo(SerialInterface.class, "sendData");
        checkNotNull(data, "data");

        if(device == null || !device.isOpened()) {
            Logger.logInfo(SerialInterface.class, "readData error, not opened");
            throw new Exception(I18n.getInstance().localize("readData error,串口未打开", "readData error, the serial port is not opened"));
        }

        if(!device.isOpened() || (data == null)) {
            Logger.logInfo(SerialInterface.class, "not opened or data null");
            throw new Exception(I18n.getInstance().localize("串口发送数据异常 not opened or data null", "The serial port sends the data exception not opened or data nul"));
        }

        // Anything other than a full-length write fails the call, including a short or negative
        // result; an empty array expects 0 written and succeeds.
        int result = device.ttyWrite(data);
        if(result != data.length) {
            Logger.logInfo(SerialInterface.class, "sendData error:" + result);
            throw new Exception(I18n.getInstance().localize("串口发送数据异常 " + result, "The serial port sends the data exception " + result));
        }

        // Data is logged as hex only after a complete write.
        String tmp = HexUtil.toHexString(data, 0, data.length);
        Logger.logInfo(SerialInterface.class, "sendData:" + tmp );

        return true;
    }

	/**
	 * 读取数据
	 * @param timeout - 超時時間
	 * @return 成功失败不返回，通过catch获取
	 * @throws Exception
	 */
    @JavascriptInterface
    public byte[] readData(int timeout) throws Exception{
        Logger.logInfo(SerialInterface.class, "readData ");
		checkMin(timeout, "timeout", 0);

        if(device == null || !device.isOpened()) {
            Logger.logInfo(SerialInterface.class, "readData error, not opened");
            throw new Exception(I18n.getInstance().localize("readData error,串口未打开", "readData error, the serial port is not opened"));
        }

        Logger.logInfo(SerialInterface.class, "timeout:" + timeout);
        long startTime = System.currentTimeMillis();
        // At most 1024 bytes come back per call; a longer incoming message is returned in pieces
        // over several readData calls.
        byte []rb = new byte[1024];
		// The deadline is checked only between reads, before each one; with timeout 0 reads still
		// repeat until more than 20 ms have passed.
		while(!isTimeout(startTime, timeout)) {
            int len = device.ttyReadBlock(rb);

            // The first non-empty read is returned as a copy trimmed to len; 0 or negative values
            // other than -1 keep polling, while -1 aborts at once.
            if (len > 0) {
                Logger.logInfo(SerialInterface.class, "read ok:" + len);
                byte[] data = new byte[len];
                System.arraycopy(rb, 0, data, 0, len);

                return data;
            } else if (len == -1) {
                throw new Exception(I18n.getInstance().localize("ttyReadBlock出错 " + len, "ttyReadBlock error " + len));
            }
		}
		// Reached only when the deadline passes without any non-empty read.
		throw new Exception(I18n.getInstance().localize("串口超时", "A serial port timeout"));
    }
}
