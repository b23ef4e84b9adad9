/*
 * Validates and normalises mobile phone numbers against per-country rules: international dial
 * prefix, calling code, national trunk prefix, mobile prefix pattern and subscriber digit range.
 * Input is first reduced to digits and '+'. It is then brought to a canonical form of dial prefix,
 * calling code and national number, such as "00447700900123". The national part left after
 * stripping the prefix is matched against a regex built from the rule. Rules come from the
 * CountryRule enum, found by country code or by the prefix a number carries, or from a PhoneSpec's
 * local country. All methods are static and share no mutable state.
 */
package com.fenvevo.merchant.validators;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fenvevo.merchant.serverdriven.model.PhoneSpec;

import java.util.Locale;

public class PhoneNumberValidator {

    /**
     * Rules are tried in declaration order and the first whose full prefix the normalised number
     * starts with wins, so "+44 7700 900123" yields GB. A number with neither "+" nor "00" yields
     * null, because startsWithPrefixForCountry rejects it first.
     */
    private static CountryRule getCountryRuleForPhoneNumber(String phoneNumber) {
        for (final CountryRule rule: CountryRule.values()) {
            if (startsWithPrefixForCountry(phoneNumber, rule)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Joins the dial prefix and calling code, e.g. "00" + "44" = "0044"; normalised numbers are
     * compared against this form.
     */
    protected static String getFullCountryPrefix(CountryValidationRule rule) {
        return rule.getInternationalPrefix() + rule.getCountryPrefix();
    }

    /**
     * Builds an anchored pattern: the mobile prefix alternatives in a group, then the subscriber
     * digits. GB gives "^(7)[0-9]{9}$" and AT gives "^(6)[0-9]{3,12}$". A rule with a non-positive
     * min or max accepts one or more digits. The group keeps alternations such as ES
     * "6[0-9]|7[1-9]" inside the anchors.
     */
    private static String getNationalNumberRegex(CountryValidationRule rule) {
        String regex = String.format("^(%s)", rule.getMobilePrefixRegex());
        if (rule.getSubscriberNumberLengthMin() > 0 && rule.getSubscriberNumberLengthMax() > 0) {
            if (rule.getSubscriberNumberLengthMin() == rule.getSubscriberNumberLengthMax()) {
                regex = String.format("%s[0-9]{%d}$", regex, rule.getSubscriberNumberLengthMin());
            } else {
                regex = String.format("%s[0-9]{%d,%d}$", regex,
                        rule.getSubscriberNumberLengthMin(),
                        rule.getSubscriberNumberLengthMax());
            }
        } else {
            regex = String.format("%s[0-9]+$", regex);
        }
        return regex;
    }

    /**
     * A number is foreign only when it starts with "+" or the local dial prefix and is not
     * followed by the local calling code, so a plain national number is never foreign. An unknown
     * or null local code makes every number foreign. Example: with local "ES", "+44 7700 900123"
     * becomes "00447700900123", which lacks "0034", so the result is true.
     */
    public static boolean isForeignNumber(String phoneNumber, String localCountryCode) {
        final CountryRule localCountryRule = CountryRule.forCode(localCountryCode);

        if (localCountryRule == null) {
            return true;
        }

        final boolean hasIntPrefix = startsWithInternationalDialPrefix(phoneNumber, localCountryRule);

        return hasIntPrefix && !startsWithPrefixForCountry(phoneNumber, localCountryRule);
    }

    /**
     * The length is taken on the raw input, so spaces and punctuation count towards the five
     * characters needed.
     */
    private static boolean isLongEnoughForMobilePhone(String phoneNumber) {
        // Rules out numbers that are too short to be mobile phone numbers
        return phoneNumber != null && phoneNumber.length() > 4;
    }

    /**
     * Accepts a number valid under the local country's rule or, failing that, under the country
     * named by the number's own international prefix.
     */
    private static boolean isPhoneValid(CharSequence foreignPhoneInput, String localCountryCode) {
        return isValidMobilePhoneNumberForCountry(foreignPhoneInput.toString(), localCountryCode)
                || isValidMobilePhoneNumberForSupportedCountry(foreignPhoneInput.toString());
    }

    /**
     * Unlike isPhoneValid, only one country is checked: the spec's local country when a spec is
     * given, else the local code. There is no fallback to the country the number's prefix names.
     */
    public static boolean isPhoneValidForCountry(CharSequence phone, @Nullable PhoneSpec phoneSpec,
            String localCountryCode) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }

        if (phoneSpec == null) {
            return isValidMobilePhoneNumberForCountry(phone.toString(), localCountryCode);
        }

        return isValidMobilePhoneNumberForSpec(phone.toString(), phoneSpec);
    }

    /**
     * For countries with a trunk, the number must begin with the dial-prefix form, the "+" form or
     * the trunk, so a bare "7700900123" fails for GB. Countries without a trunk, such as ES,
     * accept any start, because normalisation later prepends the code.
     */
    private static boolean isValidCountryPrefix(String phoneNumber, CountryValidationRule rule) {
        boolean isValid = rule.getNationalTrunk().isEmpty() ||               // i.e. no-trunk countries the prefix isn't required
                phoneNumber.startsWith(String.format("%s%s", rule.getInternationalPrefix(), rule.getCountryPrefix())) ||  // 00 34
                phoneNumber.startsWith(String.format("+%s", rule.getCountryPrefix())) ||         // +34
                phoneNumber.startsWith(rule.getNationalTrunk());                            // 0
        return isValid;
    }

    /**
     * A null number fails the length check first, and an unknown or null country code returns
     * false rather than trying another country.
     */
    protected static boolean isValidMobilePhoneNumberForCountry(String phoneNumber, String countryCode) {
        if (!isLongEnoughForMobilePhone(phoneNumber)) {
            return false;
        }

        CountryRule rule = CountryRule.forCode(countryCode);
        if (rule == null) {
            return false;
        }

        return isValidMobilePhoneNumberForRule(phoneNumber, rule);
    }

    /**
     * The prefix check and normalisation both run on the copy reduced to digits and '+'. "+44
     * (0)7700 900123" becomes "+4407700900123", then "004407700900123", then "00447700900123", and
     * finally "7700900123" once the prefix is cut.
     */
    private static boolean isValidMobilePhoneNumberForRule(String phoneNumber,
            CountryValidationRule rule) {
        // First, remove anything that isn't a digit or plus
        final String digitsOnly = phoneNumber.replaceAll("[^0-9+]", "");

        // If the country doesn't use a national trunk, or it starts with the international prefix, or the national trunk
        if (!isValidCountryPrefix(digitsOnly, rule)) {
            return false;
        }

        // Bring the number into its full international form
        String normalisedPhoneNumber = normalisePhoneNumberWithRule(digitsOnly, rule);

        // Strip the country prefix so only the national number is matched against the mobile rules
        String fullPrefix = getFullCountryPrefix(rule);
        // If the normalised number does not begin with this rule's prefix, as with a "+44" number
        // checked against ES, it is matched unchanged. Since it then starts with "00" and no
        // CountryRule mobile pattern begins with 0, it fails.
        if (normalisedPhoneNumber.startsWith(fullPrefix)) {
            normalisedPhoneNumber = normalisedPhoneNumber.substring(fullPrefix.length());
        }

        // For GB, "07700 900123" normalises to "00447700900123", is cut to "7700900123", and
        // matches "^(7)[0-9]{9}$".
        return normalisedPhoneNumber.matches(getNationalNumberRegex(rule));
    }

    /**
     * Same length check as the country path, then the spec's local country serves as the rule.
     */
    private static boolean isValidMobilePhoneNumberForSpec(String phone, PhoneSpec phoneSpec) {
        if (!isLongEnoughForMobilePhone(phone)) {
            return false;
        }

        return isValidMobilePhoneNumberForRule(phone, phoneSpec.getLocalCountry());
    }

    /**
     * Uses the country named by the number's own international prefix; a number without one
     * returns false.
     */
    private static boolean isValidMobilePhoneNumberForSupportedCountry(String phone) {
        CountryRule countryRule = getCountryRuleForPhoneNumber(phone);
        if (countryRule == null) {
            return false;
        }

        return isValidMobilePhoneNumberForCountry(phone, countryRule.getCountryCode());
    }

    /**
     * A spec whose local country reports isEmpty() is treated as absent; CountryRule.isEmpty
     * always returns false, so an enum rule is always used.
     */
    public static String normalisePhoneNumber(String phone, PhoneSpec phoneSpec,
            String localCountryCode) {
        if (phoneSpec == null || phoneSpec.getLocalCountry().isEmpty()) {
            return normalisePhoneNumber(phone, localCountryCode);
        }
        return normalisePhoneNumberWithRule(phone, phoneSpec.getLocalCountry());
    }

    /**
     * A null rule returns the input exactly as given, not even stripped to digits.
     */
    private static String normalisePhoneNumberWithRule(String phone, CountryValidationRule rule) {
        if (rule == null) {
            return phone;
        }

        // Strip phone number of all characters except digits and plus
        final String digitsOnly = phone.replaceAll("[^0-9+]", "");

        final String internationalPrefix = rule.getInternationalPrefix();
        String result = digitsOnly;

        // replaceFirst(".") replaces only the leading '+', so "+34612345678" becomes
        // "0034612345678".
        if (result.startsWith("+")) {
            result = digitsOnly.replaceFirst(".", internationalPrefix);
        }

        final String countryPrefix = getFullCountryPrefix(rule);
        final String nationalTrunk = rule.getNationalTrunk();

        // National numbers get the trunk swapped for the full prefix, so "07700900123" becomes
        // "00447700900123". Where the trunk is empty, startsWith("") is true, so any number
        // without a dial prefix gets the full prefix prepended, e.g. ES "612345678" becomes
        // "0034612345678".
        if (!result.startsWith(countryPrefix) && !result.startsWith(internationalPrefix) &&
                result.startsWith(nationalTrunk)) {
            result = result.replaceFirst(nationalTrunk, countryPrefix);
        }

        // Final step is to make sure we don't leave the national trunk after the prefix
        String fullPrefix = countryPrefix + nationalTrunk;
        // Removes a trunk still dialled after the prefix: "004407700900123" becomes
        // "00447700900123". Where the trunk is empty, fullPrefix equals countryPrefix and nothing
        // changes.
        if (result.startsWith(fullPrefix)) {
            result = result.replaceFirst(fullPrefix, countryPrefix);
        }

        return result;
    }

    /**
     * A leading '+' counts for any country. Otherwise the rule's own dial prefix must lead; a null
     * phone or country gives false.
     */
    private static boolean startsWithInternationalDialPrefix(final String phone, CountryRule country) {
        if (phone == null || country == null) {
            return false;
        }

        final String digits = phone.replaceAll("[^0-9+]", "");

        if (digits.startsWith("+")) {
            return true;
        }

        return digits.startsWith(country.getInternationalPrefix());
    }

    /**
     * Normalising with the candidate country's rule only rewrites the '+' for a number that
     * already has a dial prefix, so the calling code that follows it is the number's own.
     */
    private static boolean startsWithPrefixForCountry(final String phone, CountryRule country) {
        // If there is no international dial prefix then there is no way this number belongs to the country
        if (!startsWithInternationalDialPrefix(phone, country)) {
            return false;
        }

        String countryPrefix = getFullCountryPrefix(country);
        String phoneNumber = normalisePhoneNumberWithRule(phone, country);
        return phoneNumber.startsWith(countryPrefix);
    }

    /**
     * Without a spec, the local code is tried and then the number's own country; with a spec, its
     * local country replaces the local code in the first step.
     */
    public static boolean isPhoneValid(CharSequence phone, @Nullable PhoneSpec phoneSpec, String localCountryCode) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }

        if (phoneSpec == null) {
            return isPhoneValid(phone, localCountryCode);
        }

        return (isValidMobilePhoneNumberForSpec(phone.toString(), phoneSpec)
                || isValidMobilePhoneNumberForSupportedCountry(phone.toString()));
    }

    /**
     * A foreign number is normalised by the rule its own prefix names, and is returned unchanged
     * when no supported country matches. An unknown local code also takes this path, since
     * isForeignNumber then returns true.
     */
    public static String normalisePhoneNumber(String phoneNumber, String localCountryCode) {
        if (isForeignNumber(phoneNumber, localCountryCode)) {
            return normalisePhoneNumber(phoneNumber);
        }

        final CountryRule countryRule = CountryRule.forCode(localCountryCode);
        return normalisePhoneNumberWithRule(phoneNumber, countryRule);
    }

    protected static String normalisePhoneNumber(String phoneNumber) {
        final CountryRule countryRule = getCountryRuleForPhoneNumber(phoneNumber);
        return normalisePhoneNumberWithRule(phoneNumber, countryRule);
    }

    /**
     * Columns are dial prefix, calling code, national trunk (empty where none is dialled), mobile
     * prefix pattern, and the min and max count of digits after the part that pattern matches. For
     * example, DE is "1[5-7]" followed by 8 or 9 digits.
     */
    enum CountryRule implements CountryValidationRule {
        AT("00", "43", "0", "6", 3, 12),
        BE("00", "32", "0", "4", 8,8),
        BR("00", "55", "", "[1-9][0-9][6-9]", 7, 8),
        CH("00", "41", "0", "7[4-9]", 7, 7),
        CL("00", "56", "0", "9[4-9]", 7, 7),
        DE("00", "49", "0", "1[5-7]", 8, 9),
        ES("00", "34", "", "6[0-9]|7[1-9]", 7, 7),
        FR("00", "33", "0", "[67]", 8, 8),
        GB("00", "44", "0", "7", 9, 9),
        IE("00", "353", "0", "8[35-9]", 7, 7),
        IT("00", "39", "", "3", 8, 10),
        NL("00", "31", "0", "6", 8, 8),
        PL("00", "48", "", "(50|51|53|57|60|66|69|72|73|78|79|88)", 7, 7),
        PT("00", "351", "", "9", 8, 8),
        RU("00", "7", "8", "9[0-9][0-9]", 7, 7),
        SE("00", "46", "0", "7", 6, 8),
        US("00", "1", "", "[2-9][0-9][0-9][2-9]", 6, 6),

        /**
         * Every rule in this group allows 3 to 10 digits after the mobile prefix, a looser range
         * than most rules above.
         */
        BG("00", "359", "0", "8[7-9]", 3, 10),
        CY("00", "357", "0", "9[45679]", 3, 10),
        CZ("00", "420", "0", "(60[1-8]|702|7[237][0-9]|790)", 3, 10),
        DK("00", "45", "0", "(2[0-9]|3[01]|4[0-2]|5[0-3]|6[01]|71|81)", 3, 10),
        EE("00", "372", "0", "5[0-9]", 3, 10),
        FI("00", "358", "0", "[45]", 3, 10),
        GR("00", "30", "0", "69[03456789]", 3, 10),
        HR("00", "385", "0", "(9[12589]|97[6-9])", 3, 10),
        HU("00", "36", "0", "[3267]0", 3, 10),
        LV("00", "371", "0", "2", 3, 10),
        LT("00", "370", "8", "6", 3, 10),
        LU("00", "352", "0", "6[2-9][1-8]", 3, 10),
        MT("00", "356", "0", "(77|79|98|99)", 3, 10),
        NO("00", "47", "0", "[49]", 3, 10),
        RO("00", "40", "0", "7[1-8]", 3, 10),
        SI("00", "386", "0", "[3-7][0-9]", 3, 10),
        SK("00", "421", "0", "9(0[1-9]|1[0-8]|40|44|48|49|50)", 3, 10);

        private final String mInternationalPrefix;
        private final String mPrefix;
        private final String mNationalTrunk;
        private final String mMobilePrefixRegex;
        private final int mMinLength;
        private final int mMaxLength;
        CountryRule(String iPrefix, String prefix, String nationalTrunk, String mobilePrefixRegex,
                int minLength, int maxLength) {
            mInternationalPrefix = iPrefix;
            mPrefix = prefix;
            mNationalTrunk = nationalTrunk;
            mMobilePrefixRegex = mobilePrefixRegex;
            mMinLength = minLength;
            mMaxLength = maxLength;
        }

        /**
         * Matching ignores case, and upper-casing uses the English locale so the result does not
         * depend on the device locale. A null code matches no constant and returns null.
         */
        static CountryRule forCode(String code) {
            if (code != null) {
                code = code.toUpperCase(Locale.ENGLISH);
            }
            for (CountryRule rule: values()) {
                if (rule.getCountryCode().equals(code)) {
                    return rule;
                }
            }
            return null;
        }

        /**
         * Reports a constant as never empty, which normalisePhoneNumber with a PhoneSpec relies on
         * to use the spec's rule.
         */
        @Override
        public final boolean isEmpty() {
            return false;
        }

        /**
         * The country code is the constant's name, such as "GB", and forCode matches against it.
         */
        public final String getCountryCode() {
            return name();
        }

        @Override
        public final String getCountryPrefix() { return mPrefix; }

        @Override
        public final String getInternationalPrefix() { return mInternationalPrefix; }

        @Override
        public final String getMobilePrefixRegex() { return mMobilePrefixRegex; }

        @Override
        public final String getNationalTrunk() { return mNationalTrunk; }

        @Override
        public final int getSubscriberNumberLengthMax() { return mMaxLength; }

        @Override
        public final int getSubscriberNumberLengthMin() { return mMinLength; }
    }
}
