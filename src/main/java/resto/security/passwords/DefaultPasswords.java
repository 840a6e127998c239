/*
 * Holds the default password of each built-in account in two forms, a raw value and its SHA-1
 * encoding, and checks whether a given password equals any of them. Each encoded form is computed
 * once by RestoPasswordEncoderUtils.encodeRawToSha1 when the enum is initialized. The two public
 * checks share one scan over all constants and differ only in which form they compare against.
 */
package resto.security.passwords;

import java.util.Arrays;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.HashUtils;

public enum DefaultPasswords {
    
    /**
     * ADMIN and SYSTEM_INTEGRATION carry the same raw value, so a match on that value cannot tell
     * which account it belongs to.
     */
    ADMIN("resto#test", RestoPasswordEncoderUtils.encodeRawToSha1("resto#test")),
    /**
     * Here the raw value is itself a SHA-1 hash of a word, so the stored encoding is a hash of
     * that hash.
     */
    TRANSPORT(HashUtils.sha1Hash("transport"), RestoPasswordEncoderUtils.encodeRawToSha1(HashUtils.sha1Hash("transport"))),
    DELIVERY(HashUtils.sha1Hash("delivery"), RestoPasswordEncoderUtils.encodeRawToSha1(HashUtils.sha1Hash("delivery"))),
    API_IMPORT(HashUtils.sha1Hash("ApiImportUser"), RestoPasswordEncoderUtils.encodeRawToSha1(HashUtils.sha1Hash("ApiImportUser"))),
    SYSTEM_INTEGRATION("resto#test", RestoPasswordEncoderUtils.encodeRawToSha1("resto#test"));
    
    @NotNull
    private final String raw;
    @NotNull
    private final String sha1Hash;
    
    DefaultPasswords(@NotNull final String raw, @NotNull final String sha1Hash) {
        this.raw = raw;
        this.sha1Hash = sha1Hash;
    }
    
    @NotNull
    public String getRaw() {
        return raw;
    }
    
    @NotNull
    public String getSha1Hash() {
        return sha1Hash;
    }
    
    public static boolean isRawPasswordDefault(@Nullable CharSequence rawPassword) {
        return isDefaultPasswordImpl(rawPassword, DefaultPasswords::getRaw);
    }
    
    public static boolean isSha1PasswordDefault(@Nullable CharSequence sha1PasswordHash) {
        return isDefaultPasswordImpl(sha1PasswordHash, DefaultPasswords::getSha1Hash);
    }
    
    /**
     * A null password never matches. Otherwise the password's toString is compared for exact,
     * case-sensitive equality with the selected form of each constant, and the scan stops at the
     * first match.
     */
    private static boolean isDefaultPasswordImpl(@Nullable CharSequence password,
                                                 @NotNull Function<DefaultPasswords, String> defaultPasswordProvider) {
        if (password == null) {
            return  false;
        }
        
        return Arrays.stream(values())
                .map(defaultPasswordProvider)
                .anyMatch(defaultPassword -> password.toString().equals(defaultPassword));
    }
    
}
