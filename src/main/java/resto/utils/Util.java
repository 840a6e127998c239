/*
 * Groups stateless static helpers: Boolean logic where null means no value, lowercase hex encoding
 * of bytes with an MD5 digest built on it, null defaults, string truncation, and a null check that
 * throws NullValueException with the caller's message. The class keeps no state, and its private
 * constructor blocks instances.
 */
package resto.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Util {
    /**
     * Unicode replacement character U+FFFD; XmlUtil puts it in place of code points that XML 1.0
     * does not allow.
     */
    public static final char SUBSTITUTE_CHAR = '\ufffd';

    private Util() {
    }

    @Nullable
    public static Boolean nullSafeNot(Boolean flag) {
        return flag != null ? !flag : null;
    }

    /**
     * A null operand drops out and the other one is returned as is, so the result is null only
     * when both are null; the Or and XOr methods below follow the same rule, e.g.
     * nullSafeAnd(null, false) is false.
     */
    public static Boolean nullSafeAnd(Boolean left, Boolean right) {
        return left == null ? right : right == null ? left : left && right;
    }

    public static Boolean nullSafeOr(Boolean left, Boolean right) {
        return left == null ? right : right == null ? left : left || right;
    }

    public static Boolean nullSafeXOr(Boolean left, Boolean right) {
        return left == null ? right : right == null ? left : left ^ right;
    }

    public static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            // Each byte gives two digits, high nibble first; the mask drops the sign bits the
            // shift brings in from negative bytes, so byte 0xA3 becomes "a3", and an empty array
            // gives an empty string.
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            // The body runs exactly twice because two_halfs is tested before its increment: first
            // for the high nibble, then for the low nibble set at the end of the first pass.
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String md5(String text) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // UTF-16LE gives two bytes per char, so length() * 2 covers the whole array; the 16-byte
        // digest becomes 32 hex characters.
        md.update(text.getBytes(StandardCharsets.UTF_16LE), 0, text.length() * 2);
        byte[] mdbArray = md.digest();
        return convertToHex(mdbArray);
    }

    @NotNull
    public static String guardNull(@Nullable String str) {
        return guardNull(str, "");
    }

    @NotNull
    public static <T> T guardNull(@Nullable T value, @NotNull T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * Обрезает строку так, чтобы она не превышала maxSize.
     * Если строка была обрезана, добавляет многоточие, не превышая maxSize.
     *
     * @param s     текст для обрезки
     * @param maxSize максимальная длина строки в символах.
     *
     * @return текст s, обрезанный до maxSize.
     */
    @NotNull
    public static String truncateString(@NotNull String s, int maxSize) {
        if (s.length() > maxSize) {
            // For "abcdefgh" and maxSize 6 this keeps "abc" and adds the dots, giving "abc...",
            // exactly 6 characters.
            return s.substring(0, maxSize - 3) + "...";
        }
        return s;
    }

    /**
     * Обрезает строку так, чтобы она не превышала maxSize.
     *
     * @param s     текст для обрезки
     * @param maxSize максимальная длина строки в символах.
     *
     * @return текст s, обрезанный до maxSize.
     */
    @NotNull
    public static String truncateSmallString(@NotNull String s, int maxSize) {
        return (s.length() > maxSize) ? s.substring(0, maxSize) : s;
    }

    @NotNull
    public static <T> T requireNonNull(@Nullable T object, @NotNull String message) {
        if (object == null) {
            throw new NullValueException(message);
        }

        return object;
    }
}
