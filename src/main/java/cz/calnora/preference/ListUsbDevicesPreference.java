/*
 * A settings row that lets the user pick a USB printer from the devices currently attached and
 * persists the chosen item's text, title and vendor:product ids on two lines, as the preference
 * value, also shown as the summary. The dialog lists each attached device plus a last entry that
 * stores an empty string to turn USB printing off; without the USB service, or with no devices and
 * nothing saved, it shows only a message.
 */
package cz.calnora.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import cz.calnora.elio.vrpdriver.R;

import usb.UsbDeviceInfo;

import java.util.HashMap;

public class ListUsbDevicesPreference extends Preference {
    public ListUsbDevicesPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void showUsbDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // On devices whose model is exactly "P2000" the dialog uses the light AppCompat alert
        // theme.
        if ("P2000".equals(Build.MODEL))
            builder.getContext().setTheme(R.style.Theme_AppCompat_Light_Dialog_Alert);

        UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            builder.setMessage("Nebyla nalezena podpora USB.");
            builder.setPositiveButton("OK", null);
        } else {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            // With no device attached the list is still shown if a printer is saved, so the user
            // can choose the "no printer" entry to clear it.
            if ((deviceList.size() > 0) || ((deviceList.size() == 0) && !getPersistedString("").isEmpty())) {
                String names[] = new String[deviceList.size() + 1];

                int pos = 0;
                for (UsbDevice usbDevice : deviceList.values()) {
                    // Ids are four lowercase hex digits each, so vendor 4660 and product 22136
                    // give "1234:5678".
                    String deviceIds = String.format("%04x:%04x", usbDevice.getVendorId(), usbDevice.getProductId());
                    // A readable name is only looked up on Lollipop and newer; when it is null the
                    // title falls back to the word for device plus the ids.
                    String deviceName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? UsbDeviceInfo.getName(usbDevice) : null;
                    String title = (deviceName != null) ? deviceName.trim() : "Zařízení " + deviceIds;
                    names[pos++] = title + "\n" + deviceIds;
                }
                // Always the last item, after all listed devices.
                names[pos] = "Žádná tiskárna\n(vypnutí tisku přes USB)";

                builder.setTitle("Vyberte tiskárnu");
                builder.setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The last index stores an empty string, clearing the saved printer and
                        // the summary.
                        String deviceString = (which < (names.length - 1)) ? names[which] : "";
                        setSummary(deviceString);
                        persistString(deviceString);
                    }
                });
            } else {
                builder.setMessage("Nebylo nalezeno žádné připojené USB zařízení.");
                builder.setPositiveButton("OK", null);
            }
        }
        builder.create().show();
    }

    @Override
    protected void onBindView(View view) {
        // The summary always shows the stored value, empty when no printer is chosen.
        setSummary(getPersistedString(""));
        super.onBindView(view);
    }

    @Override
    protected void onClick() {
        super.onClick();
        showUsbDialog();
    }
}
