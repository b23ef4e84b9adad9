package cz.calnora.elio.vrpdriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.widget.EditText;

import licensing.LicenseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program in Robolectric, its host here, from the component Android calls (see README):
 * mvn -q test -Dtest=Run -Drun=settings [-Dset="lineLength=48;narrowFont=true"] [-Dlicense="company;ico;dkp;code"]
 */
@RunWith(RobolectricTestRunner.class)
public class Run {

    @Test
    public void run() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        for (String pair : System.getProperty("set", "").split(";")) {
            if (pair.contains("=")) {
                String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
                if (value.equals("true") || value.equals("false")) {
                    prefs.edit().putBoolean(key, Boolean.parseBoolean(value)).commit();
                } else {
                    prefs.edit().putString(key, value).commit();
                }
            }
        }
        String component = System.getProperty("run", "settings");
        if (component.equals("settings")) {
            settings();
        } else {
            throw new IllegalArgumentException("unknown component " + component);
        }
    }

    private void settings() throws Exception {
        ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        String license = System.getProperty("license");
        if (license != null) {
            System.out.println(submitLicense(activity, (license + ";;;;").split(";", -1)));
            activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        }
        System.out.println(activity.getTitle());
        print(activity.getPreferenceScreen(), "");
    }

    private void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            p.getView(null, null);
            System.out.println(indent + p.getTitle() + (p.getKey() != null ? " [" + p.getKey() + "]" : "")
                    + (p.isEnabled() || p instanceof PreferenceGroup ? "" : " (disabled)")
                    + (p instanceof TwoStatePreference ? (((TwoStatePreference) p).isChecked() ? " [x]" : " [ ]") : "")
                    + (p.getSummary() != null ? ": " + p.getSummary() : ""));
            if (p instanceof PreferenceGroup) {
                print((PreferenceGroup) p, indent + "  ");
            }
        }
    }

    private String submitLicense(ActivitySettings activity, String[] fields) throws Exception {
        LicenseServer server = new LicenseServer();
        server.useAsProxy();
        try {
            Preference preference = activity.findPreference("license");
            preference.getView(null, activity.getListView()).findViewById(123456).performClick();
            FragmentManager manager = activity.getFragmentManager();
            manager.executePendingTransactions();
            Dialog dialog = ((DialogFragment) manager.findFragmentByTag("dialogEditLicense")).getDialog();
            int[] ids = {R.id.editText_company, R.id.editText_ico, R.id.editText_dkp, R.id.editText_code};
            for (int i = 0; i < ids.length; i++) {
                ((EditText) dialog.findViewById(ids[i])).setText(fields[i]);
            }
            dialog.findViewById(R.id.button_done).performClick();
            long end = System.currentTimeMillis() + 20000;
            while (manager.findFragmentByTag("dialogOk") == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                manager.executePendingTransactions();
            }
            DialogFragment ok = (DialogFragment) manager.findFragmentByTag("dialogOk");
            return ok.getArguments().getString("title") + ": " + ok.getArguments().getString("message");
        } finally {
            server.stop();
        }
    }
}
