/*
 * Turns a raw password into its SHA-1 hash string. Any password that PasswordUtils treats as empty
 * becomes the empty string.
 */
package resto.security.passwords;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.HashUtils;

public class RestoPasswordEncoderUtils {
    
    @NotNull
    public static String encodeRawToSha1(@Nullable CharSequence rawPassword) {
        if (PasswordUtils.isEmptyPassword(rawPassword)) {
            return "";
        }
        return HashUtils.sha1Hash(rawPassword.toString());
    }
    
}
