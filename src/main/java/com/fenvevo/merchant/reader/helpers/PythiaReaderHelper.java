/*
 * Posts login outcomes to the ReaderModuleCoreState bus as PythiaLogEvents. Each public method
 * sends two events in a fixed order. First comes a DEBUG result event holding login_result. Then
 * comes an INFO "Mobile Login Steps" event holding failed_step, auto_login, country_code and
 * success, with every value turned into a string.
 */
package com.fenvevo.merchant.reader.helpers;

import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.monitoring.LogType;
import com.fenvevo.merchant.reader.monitoring.PythiaLogEvent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

public class PythiaReaderHelper {

    @Inject
    public PythiaReaderHelper() {
        super();
    }

    private void logLoginMobileSteps(boolean autoLogin, String failedStep, String countryCode, boolean success) {
        Map<String, String> data = new HashMap<>();
        data.put("failed_step", failedStep);
        data.put("auto_login", String.valueOf(autoLogin));
        data.put("country_code", countryCode);
        data.put("success", String.valueOf(success));

        // log pythia event
        ReaderModuleCoreState.getBus().post(new PythiaLogEvent(LogType.INFO, "Mobile Login Steps", data));
    }

    private void logLoginResult(boolean loginSuccess) {
        Map<String, String> data = new HashMap<>();
        data.put("login_result", String.valueOf(loginSuccess));

        ReaderModuleCoreState.getBus().post(new PythiaLogEvent(LogType.DEBUG, loginSuccess ? "Login successful" : "Login failed", data));
    }

    public void logFailedLoginOnPythia(boolean autoLogin) {
        logLoginResult(false);
        // On failure the country comes from the device's default locale, for example "US", and
        // failed_step is "auth"; on success the caller supplies the country and failed_step is
        // "n/a".
        logLoginMobileSteps(autoLogin, "auth", Locale.getDefault().getCountry(), false);
    }

    public void logSuccessfulLoginOnPythia(boolean autoLogin, String countryCode) {
        logLoginResult(true);
        logLoginMobileSteps(autoLogin, "n/a", countryCode, true);
    }
}
