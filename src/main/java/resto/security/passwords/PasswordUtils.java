/*
 * Helpers for passwords and password hashes: empty checks, recognition of the stored hash format
 * (SHA-1 hex or BCrypt) and masking for log messages, which never carry a whole password or hash.
 */
package resto.security.passwords;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PasswordUtils {

    private static final Pattern SHA1_PATTERN = Pattern.compile("[0-9a-fA-F]{40}");
    private static final Pattern BCRYPT_PATTERN = Pattern.compile("\\$2[aby]?\\$\\d\\d\\$[./0-9A-Za-z]{53}");

    /** Leading characters of a hash shown in logs. */
    private static final int VISIBLE_HASH_PREFIX = 4;
    private static final String MASK = "***";

    private PasswordUtils() {
    }

    public static boolean isEmptyPassword(@Nullable CharSequence password) {
        return password == null || password.length() == 0;
    }

    public static boolean isSha1(@Nullable String encodedPassword) {
        return encodedPassword != null && SHA1_PATTERN.matcher(encodedPassword).matches();
    }

    public static boolean isBCrypt(@Nullable String encodedPassword) {
        return encodedPassword != null && BCRYPT_PATTERN.matcher(encodedPassword).matches();
    }

    /**
     * A raw password is never shown: only whether it is null, empty or given.
     */
    @NotNull
    public static String maskRawPassword(@Nullable CharSequence rawPassword) {
        if (rawPassword == null) {
            return "null";
        }
        return rawPassword.length() == 0 ? "<empty>" : MASK;
    }

    /**
     * Shows the first characters of a hash, enough to tell hashes apart in a log.
     */
    @NotNull
    public static String maskPasswordHash(@Nullable CharSequence passwordHash) {
        if (passwordHash == null) {
            return "null";
        }
        if (passwordHash.length() == 0) {
            return "<empty>";
        }
        if (passwordHash.length() <= 2 * VISIBLE_HASH_PREFIX) {
            return MASK;
        }
        return passwordHash.subSequence(0, VISIBLE_HASH_PREFIX) + MASK;
    }

    @NotNull
    public static String maskPasswordHashWithLength(@Nullable CharSequence passwordHash) {
        if (passwordHash == null) {
            return "null";
        }
        return maskPasswordHash(passwordHash) + " (length " + passwordHash.length() + ")";
    }
}
