package app.i18n;

import android.content.Context;

import java.util.Locale;

/**
 * Picks the Chinese or the English text of a message by the device language.
 */
public class I18n {

    private static I18n instance;
    private boolean chinese = false;

    public static I18n getInstance() {
        if (instance == null) {
            instance = new I18n();
        }
        return instance;
    }

    public void init(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        chinese = "zh".equals(locale.getLanguage());
    }

    public String localize(String zh, String en) {
        return chinese ? zh : en;
    }
}
