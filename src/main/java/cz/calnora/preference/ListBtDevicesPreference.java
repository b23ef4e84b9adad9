/*
 * A settings row that lets the user pick one paired Bluetooth printer from a dialog and persists
 * the chosen item's text, name and address on two lines, as the preference value, also shown as
 * the summary. The dialog lists the bonded devices plus a last entry that stores an empty string
 * to turn Bluetooth printing off; without an adapter, or with no bonded devices, it shows only a
 * message.
 */
package cz.calnora.preference;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import cz.calnora.elio.vrpdriver.R;

import java.util.Set;

public class ListBtDevicesPreference extends Preference {
    public ListBtDevicesPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void showDeviceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // On devices whose model is exactly "P2000" the dialog uses the light AppCompat alert
        // theme.
        if ("P2000".equals(Build.MODEL))
            builder.getContext().setTheme(R.style.Theme_AppCompat_Light_Dialog_Alert);

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            builder.setMessage("Nebyla nalezena podpora bluetooth.");
            builder.setPositiveButton("OK", null);
        } else {
            Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
            // No bonded devices gives one of two messages depending on whether Bluetooth is on,
            // and nothing is persisted.
            if (pairedDevices.size() <= 0) {
                if (btAdapter.isEnabled()) {
                    builder.setMessage("Nebylo nalezeno žádné bluetooth zařízení.");
                    builder.setPositiveButton("OK", null);
                } else {
                    builder.setMessage("Bluetooth je vypnuté, připojená zařízení proto nelze zobrazit.");
                    builder.setPositiveButton("OK", null);
                }
            } else {
                // One extra slot holds the "no printer" choice, always placed after all devices.
                final String names[] = new String[pairedDevices.size() + 1];

                int pos = 0;
                for (BluetoothDevice device : pairedDevices)
                    names[pos++] = device.getName() + "\n" + device.getAddress();
                names[pos] = "Žádná tiskárna\n(vypnutí tisku přes bluetooth)";

                builder.setTitle("Vyberte tiskárnu");
                builder.setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing the last item stores an empty string, which clears the summary
                        // and the saved printer.
                        String deviceString = (which < (names.length - 1)) ? names[which] : "";
                        setSummary(deviceString);
                        persistString(deviceString);
                    }
                });
            }
        }
        builder.create().show();
    }

    @Override
    protected void onBindView(View view) {
        // The summary always shows the stored value, empty when nothing was chosen.
        setSummary(getPersistedString(""));
        super.onBindView(view);
    }

    @Override
    protected void onClick() {
        super.onClick();
        showDeviceDialog();
    }
}
