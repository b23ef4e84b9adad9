/*
 * Treats null, empty, whitespace-only and the literal text "null" as blank.
 */
package app.emv;

import java.util.regex.Pattern;

public class StringUtils2 {

    public static boolean isBlank(String str) {
        if (str == null || "".equals(str)) {
            return true;
        }

        if ("".equals(str.trim())) {
            return true;
        }

        if ("".equals(removeWhitespace(str))) {
            return true;
        }

        if ("null".equals(str)) {
            return true;
        }
        return false;
    }

    public static String removeWhitespace(String str) {
        // The pattern removes whitespace and the two-character texts backslash-r and backslash-n.
        // A null input gives an empty string.
        return str != null ? Pattern.compile("\\s*|\t|\\\\r|\\\\n").matcher(str).replaceAll("") : "";
    }
}
