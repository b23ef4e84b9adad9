/*
 * Sends raw byte data to a thermal printer on a serial port through the RT printer library, behind
 * one shared instance. Until the library reports a connected state, each print call queues its
 * bytes and builds the printer, serial interface and power setup again. A single connection
 * observer, registered once, then marks the instance ready, adopts the interface it was given and
 * flushes the queue in order. After that, calls write straight through asynchronously.
 */
package cz.calnora.imachine;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import com.rt.printerlibrary.bean.SerialPortConfigBean;
import com.rt.printerlibrary.connect.PrinterInterface;
import com.rt.printerlibrary.factory.connect.SerailPortFactory;
import com.rt.printerlibrary.factory.printer.ThermalPrinterFactory;
import com.rt.printerlibrary.observer.PrinterObserver;
import com.rt.printerlibrary.observer.PrinterObserverManager;
import com.rt.printerlibrary.printer.RTPrinter;
import com.rt.printerlibrary.utils.PrinterPowerUtil;

public class DeviceImachine {
    private RTPrinter rtPrinter =  null;
    /**
     * Shared instance handed out by getInstance, created on first use.
     */
    private static DeviceImachine instance = null;
    /**
     * Set only by the connection callback; decides whether printData(Context, byte[]) writes
     * directly or queues.
     */
    private boolean isInitialized = false;
    /**
     * Keeps later calls made before the connection from adding a second observer, so each connect
     * event flushes the queue once.
     */
    private boolean observerAdded = false;
    /**
     * Bytes received before the connection is up, flushed in arrival order and then cleared by the
     * callback.
     */
    private final List<byte[]> pendingData = new ArrayList<>();

    public static DeviceImachine getInstance(){
        if (instance == null){
            instance = new DeviceImachine();
        }

        return instance;
    }

    public void printData(Context context, final byte[] data){
        if (this.isInitialized){
            this.printData(data);
        }else {
            // Queued before setup, so the data stays here even if the setup below throws.
            pendingData.add(data);
            try {

                //------------------------RTPrinter printer---------------------

                rtPrinter = new ThermalPrinterFactory().create();

                //------------------------监听打印机连接状态---------------------

                final PrinterPowerUtil powerUtil = new PrinterPowerUtil(context);
                if (!observerAdded) {
                    observerAdded = true;
                    PrinterObserverManager.getInstance().add(new PrinterObserver() {  //observe printer connect status
                        @Override
                        public void printerObserverCallback(PrinterInterface printerInterface, int state) {
                            // 1 = connected
                            if (state == 1) {
                                isInitialized = true;
                                // Adopts the interface reported by the callback in place of the
                                // serial one set below.
                                rtPrinter.setPrinterInterface(printerInterface);
                                for (byte[] pending : pendingData) {
                                    // Resolves to the private one-argument overload, so queued
                                    // data goes straight to writeMsgAsync.
                                    printData(pending);
                                }
                                pendingData.clear();
                            }
                        }
                    });
                }

                //------------------------打印串口打开---------------------
                SerialPortConfigBean serialPortConfigBean = new SerialPortConfigBean();
                SerialPortConfigBean defaultConfig = serialPortConfigBean.getDefaultConfig();//default serial port configuration
                PrinterInterface serialPortPrinter = new SerailPortFactory().create();//Serial communication init
                serialPortPrinter.setConfigObject(defaultConfig);

                // The printer gets the serial interface before connect is called with the same
                // default configuration.
                rtPrinter.setPrinterInterface(serialPortPrinter);

                rtPrinter.connect(defaultConfig);

                powerUtil.setPrinterPower(true);//poweron printer

            } catch (Exception e) {
                // Setup failures are only logged; the data remains in pendingData.
                e.printStackTrace();
            }
        }
    }

    private void  printData(byte[] data){
        rtPrinter.writeMsgAsync(data);
    }
}
