/*
 * A checkbox preference whose summary names the built-in printer family for the hardware type from
 * DeviceSettings.getDeviceType(), decided once in the constructor; on any device type the switch
 * does not list, the checkbox is disabled instead.
 */
package cz.calnora.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import cz.calnora.elio.vrpdriver.DeviceSettings;
import cz.calnora.elio.vrpdriver.EpsonDataCreator;

public class CheckBoxPreferenceInnerPrinter extends CheckBoxPreference {
    public  CheckBoxPreferenceInnerPrinter(final Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Several hardware constants share one label, so adding a model of an existing family only
        // needs another case line here.
        switch (DeviceSettings.getDeviceType())
        {
            case EpsonDataCreator.HARDWARE_P2000:
                setSummary("P2000/M500");
                break;

            case EpsonDataCreator.HARDWARE_WINTEC_IDT800:
            case EpsonDataCreator.HARDWARE_WINTEC_ANYPOS100:
                setSummary("Wintec");
                break;

            case EpsonDataCreator.HARDWARE_SUNMI_V1:
            case EpsonDataCreator.HARDWARE_SUNMI_T1:
            case EpsonDataCreator.HARDWARE_SUNMI:
                setSummary("Sunmi");
                break;

            case EpsonDataCreator.HARDWARE_IMACHINE:
                setSummary("iMachine");
                break;

            case 11:
                setSummary("TC");
                break;

            // Unlisted types keep whatever summary the XML gave and are greyed out, so the
            // inner-printer option cannot be toggled on them.
            default:
                setEnabled(false);
                break;
        }
    }
}
