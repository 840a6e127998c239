/*
 * Validates, normalizes and masks phone numbers, and also masks e-mail addresses. Three anchored
 * patterns describe the accepted layouts: a code followed by a four-digit block and a seven- or
 * eight-digit block, a code followed by 3-3-2-2 digit blocks, and the same 3-3-2-2 blocks without
 * a code. isMatchNumberFormat is the shared check behind all three. normalize first tries the
 * layout with a code, then prefixes the cafe's country code to a number without one, and otherwise
 * only strips whitespace. Country codes always get a leading plus, and 8 becomes +7 for Russian
 * cultures.
 */
package resto.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhoneUtils {
    /**
     * Groups: 8 or exactly three digits with an optional plus, then four digits, then seven or
     * eight digits. Because every group must be non-empty, the leading code is in effect required.
     */
    private static final Pattern E164_PHONE_REGEX = Pattern.compile("^(8|\\+?\\d{3})?[ ]?\\(?(\\d{4})\\)?[ ]?(\\d{7,8})$");
    private static final Pattern INTERNATIONAL_PHONE_REGEX = Pattern.compile("^(8|\\+?\\d{1,3})?[ -]?\\(?(\\d{3})\\)?[ -]?(\\d{3})[ -]?(\\d{2})[ -]?(\\d{2})$");
    private static final Pattern PHONE_WITHOUT_COUNTRY_CODE_REGEX = Pattern.compile("^\\(?(\\d{3})\\)?[ -]?(\\d{3})[ -]?(\\d{2})[ -]?(\\d{2})$");
    private static final Pattern PHONE_EXTRA_CHARS_REGEX = Pattern.compile("[()\\-\\s]");
    private static final Pattern PHONE_CONTAINS_EXTRA_CHARS_REGEX = Pattern.compile(".*[()\\-\\s].*");

    public static boolean isValid(@NotNull String phone) {
        if (StringUtils.isEmpty(phone)) {
            return false;
        }
        if (isMatchE164Number(phone)) {
            return true;
        }
        if (isMatchInternationalNumber(phone)) {
            return true;
        }
        return isMatchNumberWithoutCountryCode(phone);
    }

    /**
     * Example with cafe code "7": "912 345-67-89" has no code and becomes "+79123456789". That
     * result is kept only because it passes the international check; otherwise the input is
     * returned with its whitespace removed. The assignment inside the else-if condition carries
     * the normalized value out when both checks pass.
     */
    public static String normalize(@NotNull String phone, @NotNull String cultureName, String cafeSetupCountryCode) {
        String normalizeNumberWithoutCountryCode;
        if (isMatchInternationalNumber(phone)) {
            normalizeNumberWithoutCountryCode = normalizeInternationalNumber(phone, cultureName);
        } else if (!isMatchNumberWithoutCountryCode(phone) || !isMatchInternationalNumber(normalizeNumberWithoutCountryCode = normalizeNumberWithoutCountryCode(phone, cultureName, cafeSetupCountryCode))) {
            normalizeNumberWithoutCountryCode = StringUtils.deleteWhitespace(phone);
        }
        return normalizeNumberWithoutCountryCode;
    }

    static boolean isMatchE164Number(@Nullable String phone) {
        return isMatchNumberFormat(phone, E164_PHONE_REGEX, 3);
    }

    static boolean isMatchInternationalNumber(@Nullable String phone) {
        return isMatchNumberFormat(phone, INTERNATIONAL_PHONE_REGEX, 5);
    }

    @Nullable
    public static String getCityCode(@NotNull String phone) {
        Matcher match = INTERNATIONAL_PHONE_REGEX.matcher(phone);
        if (match.matches()) {
            return match.group(2);
        }
        return null;
    }

    @NotNull
    public static String maskPhone(@NotNull String phone) {
        int maskSectionLength;
        int tailLength = 3;
        if (StringUtils.isBlank(phone) || phone.length() < 5) {
            return phone;
        }
        // How much stays visible at the start depends on the layout: 5 characters for a number
        // with a country code, 3 for one without, and 2 otherwise. The last 3 characters are
        // always kept. Example: "+79123456789" keeps "+7912" and "789" and becomes "+7912****789".
        if (isMatchInternationalNumber(phone)) {
            maskSectionLength = 5;
        } else if (isMatchNumberWithoutCountryCode(phone)) {
            maskSectionLength = 3;
        } else {
            maskSectionLength = 2;
        }
        int maskSectionsLength = maskSectionLength + tailLength;
        String phoneMask = StringUtils.repeat("*", phone.length() - maskSectionsLength);
        String maskedPhone = phone.substring(0, maskSectionLength) + phoneMask + phone.substring(phone.length() - tailLength);
        return maskedPhone;
    }

    @NotNull
    public static String maskEmail(@NotNull String email) {
        // Input with more than one @ is returned unmasked, and input with no @ is masked as a
        // single part.
        String[] parts = email.split("@");
        if (parts.length == 1) {
            return maskEmailPart(parts[0]);
        }
        if (parts.length == 2) {
            String maskedEmail = maskEmailPart(parts[0]) + "@" + maskEmailPart(parts[1]);
            return maskedEmail;
        }
        return email;
    }

    @NotNull
    private static String maskEmailPart(@NotNull String emailPart) {
        String emailPartMask;
        int emailPartMaskSectionLength = 1;
        // Parts of one or two characters stay visible. Parts of three or four keep one character
        // at each end around "**", so "abc" becomes "a**c". Longer parts keep two at each end
        // around "****", so "john.doe" becomes "jo****oe". The mask length never depends on how
        // many characters it hides.
        if (emailPart.length() < 3) {
            return emailPart;
        }
        if (emailPart.length() > 4) {
            emailPartMaskSectionLength = 2;
        }
        if (emailPart.length() > 4) {
            emailPartMask = "****";
        } else {
            emailPartMask = "**";
        }
        String maskedEmailPart = emailPart.substring(0, emailPartMaskSectionLength) + emailPartMask + emailPart.substring(emailPart.length() - emailPartMaskSectionLength);
        return maskedEmailPart;
    }

    static boolean isMatchNumberWithoutCountryCode(@Nullable String phone) {
        return isMatchNumberFormat(phone, PHONE_WITHOUT_COUNTRY_CODE_REGEX, 4);
    }

    private static boolean isMatchNumberFormat(@Nullable String phone, @NotNull Pattern pattern, int numberOfGroups) {
        if (phone == null) {
            return false;
        }
        Matcher match = pattern.matcher(phone);
        if (!match.matches()) {
            return false;
        }
        // A match alone is not enough. An optional group that matched nothing returns null, so
        // this rejects "9123456789" against the international pattern, where the code group is
        // absent.
        boolean isGroupsNotEmpty = true;
        for (int i = 1; i <= match.groupCount(); i++) {
            if (StringUtils.isEmpty(match.group(i))) {
                isGroupsNotEmpty = false;
                break;
            }
        }
        if (match.groupCount() != numberOfGroups || !isGroupsNotEmpty) {
            return false;
        }
        return true;
    }

    @NotNull
    static String normalizeInternationalNumber(@NotNull String phone, @NotNull String cultureName) {
        if (!isMatchInternationalNumber(phone)) {
            throw new IllegalArgumentException(String.format("phone number %s is not valid", phone));
        } else if (StringUtils.isEmpty(cultureName)) {
            throw new IllegalArgumentException("cultureName can't be empty or null");
        } else {
            Matcher match = INTERNATIONAL_PHONE_REGEX.matcher(phone);
            // matches() must run before group() can be read. It succeeds here because the same
            // pattern was checked above.
            match.matches();
            String countryCode = match.group(1);
            StringBuilder phoneWithoutCountryCodeBuilder = new StringBuilder();
            // Example: "8 (912) 345-67-89" with culture "ru" gives the code "+7", followed by
            // 9123456789.
            phoneWithoutCountryCodeBuilder.append(getNormalizedCountryCode(countryCode, cultureName));
            for (int i = 2; i <= match.groupCount(); i++) {
                phoneWithoutCountryCodeBuilder.append(match.group(i));
            }
            String normalizeInternationalNumber = phoneWithoutCountryCodeBuilder.toString();
            return normalizeInternationalNumber;
        }
    }

    static String normalizeNumberWithoutCountryCode(@NotNull String phone, @NotNull String cultureName, @NotNull String cafeSetupCountryCode) {
        if (!isMatchNumberWithoutCountryCode(phone)) {
            throw new IllegalArgumentException(String.format("phone number %s is not valid", phone));
        } else if (StringUtils.isEmpty(cultureName)) {
            throw new IllegalArgumentException("cultureName can't be empty or null");
        } else {
            // Unlike the international case, the code comes from the caller's cafe setup rather
            // than from the number itself.
            String normalizedCountryCode = getNormalizedCountryCode(cafeSetupCountryCode, cultureName);
            Matcher match = PHONE_WITHOUT_COUNTRY_CODE_REGEX.matcher(phone);
            match.matches();
            StringBuilder phoneWithoutCountryCodeBuilder = new StringBuilder();
            phoneWithoutCountryCodeBuilder.append(normalizedCountryCode);
            for (int i = 1; i <= match.groupCount(); i++) {
                phoneWithoutCountryCodeBuilder.append(match.group(i));
            }
            return phoneWithoutCountryCodeBuilder.toString();
        }
    }

    static boolean isRussianUser(String cultureName) {
        return StringUtils.equalsIgnoreCase(cultureName, "ru") || StringUtils.equalsIgnoreCase(cultureName, "ru-ru");
    }

    static String getNormalizedCountryCode(String countryCode, String cultureName) {
        String normalizedCountryCode;
        // Traces: "8" with "ru-RU" gives "+7", while "8" with any other culture gives "+8". "375"
        // gives "+375". "+44", an empty code and null are returned unchanged.
        if (StringUtils.equalsIgnoreCase(countryCode, "8") && isRussianUser(cultureName)) {
            return "+7";
        }
        if (StringUtils.isEmpty(countryCode) || countryCode.toCharArray()[0] == '+') {
            normalizedCountryCode = countryCode;
        } else {
            normalizedCountryCode = String.format("+%s", countryCode);
        }
        return normalizedCountryCode;
    }

    @NotNull
    public static String removeExtraCharsFromPhone(@NotNull String phone) {
        // Removes parentheses, hyphens and whitespace but keeps a leading plus, so "+7 (912)
        // 345-67-89" becomes "+79123456789".
        String sanitizedPhoneNumber = PHONE_EXTRA_CHARS_REGEX.matcher(phone).replaceAll("");
        return sanitizedPhoneNumber;
    }

    public static boolean isPhoneContainsExtraChars(@NotNull String phone) {
        // The pattern is wrapped in .* so that matches() succeeds when one such character appears
        // anywhere in the string.
        return PHONE_CONTAINS_EXTRA_CHARS_REGEX.matcher(phone).matches();
    }
}
