/*
 * Builds InputFilters that keep an edit field's integer text within an inclusive range, and reads
 * the clipboard's current text. Each filter rebuilds the text the field would hold after the edit
 * and accepts the edit only when that text parses to an int in bounds.
 */
package com.fenvevo.merchant.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

import com.fenvevo.merchant.CoreState;

public class TextUtil {

    public static InputFilter createNumberInputFilter(final int minNumberInclusive,
                                                      final int maxNumberInclusive) {
        return new InputFilter() {

            // Splices the whole source sequence into dest in place of the range dstart to dend,
            // giving the field's would-be content.
            private String createNewValue(CharSequence source, Spanned dest, int dstart, int dend) {
                String prefix = dest.subSequence(0, dstart).toString();
                String suffix = dend < dest.length() ? dest.subSequence(dend, dest.length()).toString() : "";
                return prefix + source + suffix;
            }

            // Returning null accepts the edit as typed and "" rejects it. An empty source, as in a
            // deletion, is always accepted, so the range is not enforced on deletes and the field
            // can be cleared.
            @Override
            public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, final int dstart, final int dend) {
                final String sourceString = source.toString();
                if (sourceString.isEmpty()) {
                    return null;
                }

                // A zero typed at position 0 is rejected, which blocks leading zeros like "05" and
                // also blocks entering "0" alone.
                if (source.charAt(0) == '0' && dstart == 0) {
                    return "";
                }

                String newValue = createNewValue(source, dest, dstart, dend).trim();
                try {
                    // With range 1 to 100, typing "0" after "10" gives "100" and is accepted;
                    // another "0" gives "1000" and is rejected. Non-numeric or overflowing text
                    // fails to parse and is rejected too.
                    Integer inputValue = newValue.isEmpty() ? 0 : Integer.valueOf(newValue);
                    if (inputValue >= minNumberInclusive && inputValue <= maxNumberInclusive) {
                        return null;
                    }
                } catch (NumberFormatException ignored) {
                }
                return "";
            }
        };
    }

    /**
     * Accepts whole numbers from 1 to 100 inclusive.
     */
    public static InputFilter createPercentageInputFilter() {
        return createNumberInputFilter(1, 100);
    }

    /**
     * Returns the first clip item coerced to text with the CoreState context, or null when there
     * is no clipboard service, no clip or no text.
     */
    public static String extractPlainTextFromClipboardManager() {
        ClipboardManager clipboard = (ClipboardManager)
            CoreState.Instance().getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return null;
        }

        ClipData clipData = clipboard.getPrimaryClip();
        CharSequence text = clipData.getItemAt(0).coerceToText(CoreState.Instance().getContext());
        if (text != null) {
            return text.toString();
        }
        return null;
    }
}
