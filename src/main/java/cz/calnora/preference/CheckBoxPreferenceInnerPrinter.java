package cz.calnora.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import cz.calnora.elio.vrpdriver.DeviceSettings;

public class CheckBoxPreferenceInnerPrinter extends CheckBoxPreference {
    public  CheckBoxPreferenceInnerPrinter(final Context context, AttributeSet attrs)
    {
        super(context, attrs);

        switch (DeviceSettings.getDeviceType())
        {
            case 6:
                setSummary("P2000/M500");
                break;

            case 1:
            case 2:
                setSummary("Wintec");
                break;

            case 3:
            case 4:
            case 5:
                setSummary("Sunmi");
                break;

            case 10:
                setSummary("iMachine");
                break;

            case 11:
                setSummary("TC");
                break;

            default:
                setEnabled(false);
                break;
        }
    }
}
