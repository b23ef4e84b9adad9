package cz.calnora.elio.vrpdriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.print.PrintJobInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import backend.MerchantSettings;
import backend.PaymentBackend;

import com.fenvevo.merchant.Checkouts;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;

import cz.calnora.preference.TestprintPreferenceTest;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

import emvcard.EmvCard;

import licensing.LicenseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the program in Robolectric, its host here, from the component Android calls (see README):
 * mvn -q test -Dtest=Run -Drun=settings [-Dset="lineLength=48;narrowFont=true"] [-Dlicense="company;ico;dkp;code"] [-Dprinter=usb|...]
 * mvn -q test -Dtest=Run -Drun=print [-Dpdf=receipt.pdf] [-Dprinter=usb|bluetooth|builtin|imachine] [-Dset=...]
 * mvn -q test -Dtest=Run -Drun=payment [-Damount=1250,990] [-DbackUrl=elio://payment] [-Dpay=cash|card|manual|leave] [-Dlimit=50000]
 *     [-Dcard="number;month;year;code"] [-Dcurrency=EUR]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinterShadow.class)
public class Run {

    @Test
    public void run() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        for (String pair : System.getProperty("set", "").split(";")) {
            if (pair.contains("=")) {
                String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
                if (key.equals("license")) {
                    System.out.println("-Dset does not store license: the licence comes only from the licence dialog and its server");
                } else if (value.equals("true") || value.equals("false")) {
                    prefs.edit().putBoolean(key, Boolean.parseBoolean(value)).commit();
                } else {
                    prefs.edit().putString(key, value).commit();
                }
            }
        }
        String component = System.getProperty("run", "settings");
        if (component.equals("settings")) {
            settings();
        } else if (component.equals("print")) {
            print();
        } else if (component.equals("payment")) {
            payment();
        } else {
            throw new IllegalArgumentException("unknown component " + component);
        }
    }

    private void settings() throws Exception {
        String printer = System.getProperty("printer");
        Printers.Paper paper = printer != null ? attach(RuntimeEnvironment.getApplication(), printer) : null;
        ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        String license = System.getProperty("license");
        if (license != null) {
            System.out.println(submitLicense(activity, (license + ";;;;").split(";", -1)));
            activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        }
        System.out.println(activity.getTitle());
        print(activity.getPreferenceScreen(), "");
        if (paper != null) {
            TestprintPreferenceTest.testPrint(activity, printer.equals("usb"));
            byte[] data = paper.printed();
            System.out.println("test print: " + data.length + " bytes reached the " + printer + " printer (commands in <>, text in code page 852):");
            System.out.println(render(data));
        }
    }

    /** Queues a PDF to ElioPrintService as the print system does and shows what reaches the chosen printer. */
    private void print() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String printer = System.getProperty("printer", "usb");
        Printers.Paper paper = attach(app, printer);
        String pdf = System.getProperty("pdf");
        byte[] document = pdf != null ? Files.readAllBytes(Paths.get(pdf)) : ReceiptPdf.make(app);

        PrintSpooler spooler = new PrintSpooler();
        if (printer.equals("usb")) {
            Printers.allowUsb(app);
        }
        int state = spooler.print(document);
        byte[] data = paper.printed();
        System.out.println("print job " + (state == PrintJobInfo.STATE_COMPLETED ? "completed" : "in state " + state)
                + (ShadowToast.getLatestToast() != null ? ", toast: " + ShadowToast.getTextOfLatestToast() : ""));
        System.out.println(data.length + " bytes reached the " + printer + " printer (commands in <>, text in code page 852):");
        System.out.println(render(data));
    }

    private static Printers.Paper attach(Application app, String printer) throws Exception {
        if (printer.equals("usb")) {
            return Printers.usb(app);
        } else if (printer.equals("bluetooth")) {
            return Printers.bluetooth(app);
        } else if (printer.equals("builtin")) {
            return Printers.builtIn(app);
        } else if (printer.equals("imachine")) {
            return Printers.iMachine();
        }
        throw new IllegalArgumentException("unknown printer " + printer);
    }

    /**
     * The deep link's payment through the payment SDK (card terminal type 0) against the backend stand-in.
     * The licence check stays in force: the deep link ends at it, and the payment starts behind it the way
     * the tests start it (the activity's fields set, then what it does for type 0).
     */
    private void payment() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cardTerminalType", "0").commit();
        Checkouts.location(true);
        String backUrl = System.getProperty("backUrl", "elio://payment");
        PaymentBackend backend = Checkouts.merchantBackend();
        try {
            backend.checkout.openShop("M1", "SK", System.getProperty("currency", "EUR"), true, true);
            String pay = System.getProperty("pay", "cash");
            if (pay.equals("card")) {
                MerchantSettings.of(backend).checkoutPreference("M1", 7, "PIN+", "pin+");
            } else if (pay.equals("manual")) {
                MerchantSettings.of(backend).feature("M1", "manual_entry", "on");
            }
            for (String cents : System.getProperty("amount", "1250").split(",")) {
                Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.aevi.payment://purchase?amount=" + cents + "&backUrl=" + backUrl));
                ActivityCardPayment checked = Robolectric.buildActivity(ActivityCardPayment.class, link).create().get();
                System.out.println("deep link " + link.getData() + ": licence level " + DeviceSettings.getLicenseLevel(checked)
                        + (checked.isFinishing() ? ", the activity finished at the licence check" : ""));
                System.out.println("behind the licence check, as the tests start it:");
                ActivityCardPayment pos = SdkCardPaymentTest.openBehindTheLicenceCheck(cents, backUrl);
                Checkouts.logIn(pos);
                Intent checkout = shadowOf(pos).getNextStartedActivity();
                LoadSumUpPaymentsActivity load = Checkouts.start(LoadSumUpPaymentsActivity.class, checkout, pos);
                Checkouts.waitFor(load::isFinishing);
                Intent screens = shadowOf(load).getNextStartedActivity();
                Activity answering = load;
                if (screens != null) {
                    CheckoutAPIDrivenPageActivity page = Checkouts.start(CheckoutAPIDrivenPageActivity.class, screens, pos);
                    ListView options = page.findViewById(com.fenvevo.merchant.R.id.list_payment_types);
                    StringBuilder names = new StringBuilder();
                    for (int i = 0; i < options.getAdapter().getCount(); i++) {
                        names.append(i > 0 ? ", " : "").append(((ButtonData) options.getAdapter().getItem(i)).getName());
                    }
                    System.out.println("checkout of " + cents + " cents: " + page.getTitle() + " (" + names + ")");
                    if (pay.equals("cash")) {
                        Checkouts.payInCash(page);
                    } else if (pay.equals("card")) {
                        Checkouts.pinPlusSetUp();
                        Checkouts.choose(page, 1);
                        Checkouts.pinPlusWith(new EmvCard("4111111111111111", "301231", "J NOVAK", Long.parseLong(System.getProperty("limit", "50000")),
                                false, new EmvCard.Application("A0000000031010", "VISA", 1)));
                        Checkouts.waitFor(() -> page.isFinishing() || page.findViewById(com.fenvevo.merchant.R.id.btn_dismiss) != null);
                        if (!page.isFinishing()) {
                            System.out.println("declined: " + page.getTitle() + ", dismissed");
                            page.findViewById(com.fenvevo.merchant.R.id.btn_dismiss).performClick();
                        }
                    } else if (pay.equals("manual")) {
                        typeCard(page, System.getProperty("card", "4111 1111 1111 1111;12;"
                                + (java.time.Year.now().getValue() % 100 + 2) + ";123").split(";", -1));
                    } else {
                        page.onBackPressed();
                    }
                    answering = page;
                }
                Intent result = shadowOf(answering).getResultIntent();
                System.out.println("the checkout answers smp-result-code " + result.getIntExtra("smp-result-code", 0)
                        + ", smp-message " + result.getStringExtra("smp-message") + ", smp-tx-code " + result.getStringExtra("smp-tx-code"));
                shadowOf(pos).receiveResult(checkout, shadowOf(answering).getResultCode(), result);
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                }
                System.out.println("opened " + shadowOf(pos).getNextStartedActivity().getData());
                System.out.println("lastReceipt: " + PreferenceManager.getDefaultSharedPreferences(app).getString("lastReceipt", ""));
            }
        } finally {
            backend.stop();
        }
    }

    /** Chooses the typed card (the last option), types the card and ends on the screen the checkout shows then. */
    private static void typeCard(CheckoutAPIDrivenPageActivity page, String[] card) {
        ListView options = page.findViewById(com.fenvevo.merchant.R.id.list_payment_types);
        Checkouts.choose(page, options.getAdapter().getCount() - 1);
        int[] fields = {com.fenvevo.merchant.R.id.card_number_field, com.fenvevo.merchant.R.id.expire_month_field,
                com.fenvevo.merchant.R.id.expire_year_field, com.fenvevo.merchant.R.id.card_cvv_field};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) page.findViewById(fields[i])).setText(i < card.length ? card[i] : "");
        }
        page.findViewById(com.fenvevo.merchant.R.id.pay_button).performClick();
        StringBuilder refused = new StringBuilder();
        for (int field : fields) {
            CharSequence error = ((EditText) page.findViewById(field)).getError();
            refused.append(error != null ? " " + error : "");
        }
        if (refused.length() > 0) {
            System.out.println("the card is refused on the screen:" + refused + "; the checkout is left");
            page.onBackPressed();
            return;
        }
        Checkouts.waitFor(() -> page.isFinishing() || page.findViewById(com.fenvevo.merchant.R.id.receipt_done_btn) != null
                || page.findViewById(com.fenvevo.merchant.R.id.btn_dismiss) != null);
        System.out.println("the checkout shows: " + page.getTitle());
        if (!page.isFinishing()) {
            View done = page.findViewById(com.fenvevo.merchant.R.id.receipt_done_btn);
            (done != null ? done : page.findViewById(com.fenvevo.merchant.R.id.btn_dismiss)).performClick();
        }
    }

    /** ESC/POS bytes made readable: commands as hex in <>, raster images as [image WxH], text as itself. */
    static String render(byte[] data) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < data.length) {
            int b = data[i] & 0xff;
            int length = 0;
            if (b == 0x1D && i + 7 < data.length && data[i + 1] == 0x76 && data[i + 2] == 0x30) {
                int width = (data[i + 4] & 0xff) + ((data[i + 5] & 0xff) << 8);
                int height = (data[i + 6] & 0xff) + ((data[i + 7] & 0xff) << 8);
                out.append("[image ").append(width * 8).append('x').append(height).append("]\n");
                i += 8 + width * height;
                continue;
            } else if (b == 0x1B) {
                length = i + 1 < data.length && data[i + 1] == 0x40 ? 2 : 3;
            } else if (b == 0x1C || b == 0x1D) {
                length = 2;
            }
            if (length > 0) {
                out.append('<');
                for (int k = i; k < Math.min(i + length, data.length); k++) {
                    out.append(String.format(k > i ? " %02X" : "%02X", data[k] & 0xff));
                }
                out.append('>');
                i += length;
            } else {
                int end = i;
                while (end < data.length && data[end] != 0x1B && data[end] != 0x1C && data[end] != 0x1D) {
                    end++;
                }
                out.append(new String(data, i, end - i, Charset.forName("IBM852")));
                i = end;
            }
        }
        return out.toString();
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
