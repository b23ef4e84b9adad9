package cz.calnora.elio.vrpdriver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import aidl.IWoyouService;
import cz.calnora.imachine.DeviceImachine;
import cz.calnora.p2000.P2000Printer;
import pdftext.PdfTextExtractor;
import pdftext.TextGridLayout;
import pdftext.UsbDeviceWriter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * Prints a receipt on the printer chosen in the settings: the one built into the device (device types 3-5 over
 * the IWoyouService AIDL service, 10 through DeviceImachine, 6 through P2000Printer), else the Bluetooth printer,
 * else the USB printer.
 */
public class ReceiptPrinter {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private Context context;
    private UsbDeviceWriter usbWriter;
    private IWoyouService woyouService;
    private boolean isBound;

    private final ServiceConnection woyouConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            woyouService = IWoyouService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            woyouService = null;
        }
    };

    public void init(Context context) {
        this.context = context;

        if (isWoyouPrinter(context)) {
            Intent intent = new Intent("woyou.aidlservice.jiuiv5.IWoyouService");
            intent.setPackage("woyou.aidlservice.jiuiv5");
            isBound = context.bindService(intent, woyouConnection, Context.BIND_AUTO_CREATE);
        } else if (!isInnerPrinter(context) && DeviceSettings.getBtPrinter(context).isEmpty()
                && !DeviceSettings.getUsbPrinter(context).isEmpty()) {
            usbWriter = new UsbDeviceWriter(context);
            usbWriter.connect(DeviceSettings.getUsbAddress(context));
        }
    }

    public boolean isReady() {
        return (!isBound || woyouService != null) && (usbWriter == null || usbWriter.isOpen());
    }

    public void printFile(Context context, FileInputStream fis) throws IOException {
        PdfTextExtractor extractor = new PdfTextExtractor(context);
        extractor.processStream(fis);

        List<Object> objects = new TextGridLayout().layout(extractor.getItems(), DeviceSettings.getLineLength(context));
        printReceipt(context, objects);
    }

    public void printReceipt(Context context, List<Object> objects) {
        int hw = DeviceSettings.getDeviceType();

        if (isInnerPrinter(context) && hw == EpsonDataCreator.HARDWARE_P2000) {
            new P2000Printer().printObjects(context, DeviceSettings.getLineLength(context), objects);
            return;
        }

        byte[] data = new EpsonDataCreator().createData(DeviceSettings.isNarrowFont(context),
                DeviceSettings.isRemoveDiacritics(context), DeviceSettings.isOpenCash(context),
                DeviceSettings.isCutPaper(context), DeviceSettings.getLineHeightNormal(context),
                DeviceSettings.getLineHeightNarrow(context), hw, objects);

        try {
            if (isInnerPrinter(context) && hw == EpsonDataCreator.HARDWARE_IMACHINE) {
                DeviceImachine.getInstance().printData(context, data);
            } else if (isWoyouPrinter(context)) {
                woyouService.sendWithCallback(data, null);
            } else if (!DeviceSettings.getBtPrinter(context).isEmpty()) {
                BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter()
                        .getRemoteDevice(DeviceSettings.getBtAddress(context))
                        .createRfcommSocketToServiceRecord(SERIAL_PORT);
                try {
                    socket.connect();
                    OutputStream out = socket.getOutputStream();
                    out.write(data);
                    out.flush();
                } finally {
                    socket.close();
                }
            } else if (usbWriter != null) {
                usbWriter.write(data);
            } else {
                Log.w("ReceiptPrinter", "no printer chosen");
            }
        } catch (IOException | RemoteException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void release() {
        if (usbWriter != null) {
            usbWriter.release();
            usbWriter = null;
        }
        if (isBound) {
            context.unbindService(woyouConnection);
            isBound = false;
            woyouService = null;
        }
    }

    private static boolean isInnerPrinter(Context context) {
        int hw = DeviceSettings.getDeviceType();
        return DeviceSettings.isInnerPrinter(context) && (hw == EpsonDataCreator.HARDWARE_SUNMI_V1
                || hw == EpsonDataCreator.HARDWARE_SUNMI_T1 || hw == EpsonDataCreator.HARDWARE_SUNMI
                || hw == EpsonDataCreator.HARDWARE_P2000 || hw == EpsonDataCreator.HARDWARE_IMACHINE);
    }

    private static boolean isWoyouPrinter(Context context) {
        int hw = DeviceSettings.getDeviceType();
        return isInnerPrinter(context) && (hw == EpsonDataCreator.HARDWARE_SUNMI_V1
                || hw == EpsonDataCreator.HARDWARE_SUNMI_T1 || hw == EpsonDataCreator.HARDWARE_SUNMI);
    }
}
