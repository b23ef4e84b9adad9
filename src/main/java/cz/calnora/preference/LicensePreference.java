/*
 * A settings row that shows stored licenses, lets the user enter a new one through LicenseDialog
 * and checks it against a remote service on a background task. The licenses are kept as one JSON
 * string in the preference's persisted value; onCreateView reloads them into the shared licenses
 * list, and buildSummary renders the valid ones into the summary. The list always ends with an
 * editable entry: clicking the button opens the dialog on that last entry, and onLicenseSubmitted
 * writes the dialog's fields into it, persists and starts VerifyLicenseTask. The task rewrites the
 * list and persisted JSON on success, then reports the result in a dialog.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.Preference;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.TabStopSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import cz.calnora.DialogFragmentOk;
import cz.calnora.DialogFragmentProgress;
import cz.calnora.HttpCommunicator;
import cz.calnora.elio.vrpdriver.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicensePreference extends Preference implements View.OnClickListener, LicenseDialog.LicenseListener {
    /**
     * In-memory copy of the persisted licenses; after parseLicenses its last element is always the
     * entry the dialog edits, and it is blank unless an unverified entry was saved.
     */
    private final List<LicenseData> licenses = new ArrayList<>();
    /**
     * Built lazily and reused for every onCreateView, so the same view instance is returned each
     * time.
     */
    private LinearLayout container = null;

    public LicensePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The title and summary TextViews use the standard android ids so the base Preference's
     * onBindView fills them in; the button opens the license dialog through onClick.
     */
    private void createLayout() {
        if (container == null) {
            Context context = getContext();

            container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            int padding = dpToPx(8);
            container.setPadding(padding, padding, padding, padding);

            TextView textView = new TextView(context);
            textView.setId(android.R.id.title);
            textView.setTextAppearance(context, android.R.style.TextAppearance_DialogWindowTitle);
            container.addView(textView);

            textView = new TextView(context);
            textView.setId(android.R.id.summary);
            container.addView(textView);

            Button button = new Button(context);
            button.setText(R.string.ADD_LICENSE);
            button.setId(123456);
            button.setOnClickListener(this);
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, making the button span the
            // row.
            button.setLayoutParams(new TableLayout.LayoutParams(-1, -2));
            container.addView(button);
        }
    }

    /**
     * Only valid entries are listed, separated by a blank line, each as label-tab-colon-value
     * lines; with no valid entry the summary is empty.
     */
    private CharSequence buildSummary() {
        SpannableStringBuilder result = new SpannableStringBuilder();
        Resources res = getContext().getResources();

        String text = "";
        for (LicenseData license : licenses) {
            if (license.valid) {
                if (!text.isEmpty())
                    text += "\n\n";

                int textLevel;
                // Mode 1 and 2 get their own level text; any other value, including 0, falls back
                // to TYPE0.
                switch (license.mode) {
                    case 1:
                        textLevel = R.string.TYPE1;
                        break;

                    case 2:
                        textLevel = R.string.TYPE2;
                        break;

                    default:
                        textLevel = R.string.TYPE0;
                        break;
                }
                String level = res.getString(textLevel);
                text += res.getString(R.string.COMPANY) + "\t: " + license.company + "\n" + res.getString(R.string.ICO) + "\t: " + license.ico + "\n" + res.getString(R.string.DKP) + "\t: " + license.dkp + "\n" + res.getString(R.string.CODE) + "\t: "
                        + license.code + "\n" + res.getString(R.string.LEVEL) + "\t: " + level;
            }
        }

        // A tab stop 64 dp from the line start aligns the values after the labels; at densityDpi
        // 320 the scale is 2 and the stop sits at 128 px.
        float scale = getContext().getResources().getDisplayMetrics().densityDpi / 160f;
        int distance = (int) (scale * 64);

        SpannableString spanned = new SpannableString(text);
        spanned.setSpan(new TabStopSpan.Standard(distance), 0, spanned.length(), 0);
        result.append(spanned);

        return result;
    }

    /**
     * Converts dp to pixels by densityDpi/160 and truncates; 8 dp at 240 dpi gives 1.5 * 8 = 12
     * px.
     */
    private int dpToPx(float dp) {
        float scale = getContext().getResources().getDisplayMetrics().densityDpi / 160f;
        return (int) (dp * scale);
    }

    /**
     * Key names mirror parseLicenses, with mode stored as "level" and valid as "isValid"; any
     * exception is swallowed and whatever root holds by then is returned.
     */
    private String toJson(List<LicenseData> licenses) {
        JSONObject root = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (LicenseData license : licenses) {
                JSONObject licObj = new JSONObject();
                licObj.put("isValid", license.valid);
                licObj.put("company", license.company);
                licObj.put("ico", license.ico);
                licObj.put("dkp", license.dkp);
                licObj.put("code", license.code);
                licObj.put("level", license.mode);
                array.put(licObj);
            }
            root.put("licenses", array);
        } catch (Exception e) {
        }
        return root.toString();
    }

    /**
     * Posts the four identifying fields as JSON and returns the raw response text; callers parse
     * "isValid" and "level" from it and treat any exception as a failed check.
     */
    private String verifyLicense(LicenseData data) throws Exception {
        // Vytvoření a odeslaní požadavku
        JSONObject json = new JSONObject().put("company", data.company).put("ico", data.ico).put("dkp", data.dkp).put("code", data.code);
        HttpCommunicator verify = new HttpCommunicator();
        return (verify.https("http://licensing.example/vrp/check_license_elio.php", json.toString(), 15));
    }

    @Override
    public void onLicenseSubmitted(String company, String ico, String dkp, String code) {
        // Overwrites the trailing editable entry and persists it before verification, so the typed
        // data survives even if the check fails.
        LicenseData last = licenses.get(licenses.size() - 1);
        last.company = company;
        last.ico = ico;
        last.dkp = dkp;
        last.code = code;

        String json = toJson(licenses);
        persistString(json);

        VerifyLicenseTask asyncTask = new VerifyLicenseTask();
        asyncTask.execute();
    }

    /**
     * Fills the given list from the persisted JSON; a parse failure is swallowed and keeps the
     * entries added before it.
     */
    public void parseLicenses(List<LicenseData> licenses, String json) {
        // Rozpárování json dat
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray array = obj.getJSONArray("licenses");

            for (int i = 0; i < array.length(); i++) {
                JSONObject licObj = array.getJSONObject(i);

                LicenseData licData = new LicenseData();
                licData.valid = licObj.getBoolean("isValid");
                licData.company = licObj.getString("company");
                licData.ico = licObj.getString("ico");
                licData.dkp = licObj.getString("dkp");
                licData.code = licObj.getString("code");
                // A stored entry without "level" is read as mode 1.
                licData.mode = licObj.optInt("level", 1);

                licenses.add(licData);
            }
        } catch (Exception e) {
        }

        // Appends a blank entry when the list is empty or ends in a valid license, keeping the
        // rule that the last entry is the editable one; an invalid last entry is kept so the user
        // can correct it.
        LicenseData last = licenses.size() > 0 ? licenses.get(licenses.size() - 1) : null;
        if ((last == null) || last.valid)
            licenses.add(new LicenseData());
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        try {
            FragmentManager manager = ((Activity) getContext()).getFragmentManager();
            LicenseDialog dialog = (LicenseDialog) manager.findFragmentByTag("dialogEditLicense");
            if (dialog != null)
                dialog.setListener(this);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onBindView(View view) {
        // The summary is rebuilt on every bind so it reflects the current list.
        setSummary(buildSummary());
        super.onBindView(view);
    }

    @Override
    public void onClick(View view) {
        // The dialog is prefilled from the last entry, which after a failed check holds the
        // previously entered data.
        LicenseData last = licenses.get(licenses.size() - 1);

        LicenseDialog dialog = LicenseDialog.newInstance(last.company, last.ico, last.dkp, last.code);
        dialog.setListener(this);
        dialog.show(((Activity) getContext()).getFragmentManager(), "dialogEditLicense");
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);

        // The list is cleared and reloaded from storage each time the view is created, dropping
        // any unsaved in-memory changes.
        licenses.clear();

        String json = getPersistedString(null);

        parseLicenses(licenses, json);

        createLayout();

        return container;
    }

    private class VerifyLicenseTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Read by onPostExecute to pick the message; it is set true after a full re-check even if
         * some entries came back invalid.
         */
        boolean verified;

        @Override
        protected Integer doInBackground(String... params) {
            try {
                LicenseData last = licenses.get(licenses.size() - 1);
                // A blank trailing entry behind other licenses means the user submitted nothing
                // new, so every stored license is checked again instead.
                if ((licenses.size() > 1) && last.company.isEmpty() && last.code.isEmpty() && last.dkp.isEmpty() && last.ico.isEmpty()) {
                    List<LicenseData> list = new ArrayList<>();

                    // Stops before the blank last entry; each entry is updated in place, so the
                    // in-memory list also gets the new valid and mode values.
                    for (int i = 0; i < licenses.size() - 1; i++) {
                        LicenseData data = licenses.get(i);

                        String received = verifyLicense(data);

                        data.valid = new JSONObject(received).getBoolean("isValid");
                        data.mode = new JSONObject(received).getInt("level");
                        list.add(data);
                    }
                    verified = true;

                    // The persisted list ends with a fresh blank entry so the next load still
                    // meets parseLicenses' rule.
                    list.add(new LicenseData());

                    String json = toJson(list);
                    persistString(json);
                } else {
                    // Otherwise only the newly entered last license is checked, and the list is
                    // changed and saved only when the service reports it valid.
                    String received = verifyLicense(last);

                    verified = new JSONObject(received).getBoolean("isValid");
                    if (verified) {
                        last.valid = true;
                        last.mode = new JSONObject(received).getInt("level");
                        // Removing and re-adding the same object keeps it at the end; the net
                        // change is the blank entry appended after it.
                        licenses.remove(licenses.size() - 1);

                        licenses.add(last);
                        licenses.add(new LicenseData());

                        String json = toJson(licenses);
                        persistString(json);
                    }
                }
            } catch (Exception e) {
                // Any network or JSON failure yields 1, shown as "not verified" rather than "not
                // valid".
                return 1;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            // Runs on the UI thread after the task, so the summary reflects entries updated in the
            // background.
            CharSequence summary = buildSummary();
            setSummary(summary);

            FragmentManager manager = ((Activity) getContext()).getFragmentManager();
            DialogFragmentProgress dialog = (DialogFragmentProgress) manager.findFragmentByTag("dialogProgress");
            // Closes the progress dialog opened in onPreExecute under the same tag; state loss is
            // allowed because the activity may already have saved its state.
            manager.beginTransaction().remove(dialog).commitAllowingStateLoss();

            try {
                // Result 1 means the check could not be done, 0 with verified false means the
                // service rejected the license.
                if (result != 0)
                    DialogFragmentOk.show(getContext(), R.string.ERROR, R.string.LICENCE_NOT_VERIFIED);
                else if (verified)
                    DialogFragmentOk.show(getContext(), R.string.VERIFIED, R.string.LICENCE_VERIFIED);
                else
                    DialogFragmentOk.show(getContext(), R.string.ERROR, R.string.LICENSE_NOT_VALID);

            } catch (Exception e) {
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            FragmentManager manager = ((Activity) getContext()).getFragmentManager();

            // Opens the progress dialog that onPostExecute later finds by the "dialogProgress"
            // tag.
            DialogFragmentProgress.newInstance(getContext().getResources().getString(R.string.VERIFYING_OF_LICENSE_)).show(manager, "dialogProgress");

        }
    }
}
