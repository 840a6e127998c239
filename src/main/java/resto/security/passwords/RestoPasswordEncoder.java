/*
 * Converts passwords into their stored form and checks incoming passwords against stored forms,
 * for raw passwords and for SHA-1 hashes computed on the client. Encoding always reduces the input
 * to a SHA-1 hash first. That hash is wrapped in BCrypt when the configured format is BCRYPT,
 * except for default and transport-user passwords, and is otherwise stored unchanged. Matching
 * rejects empty input, detects the stored format and checks that the format is enabled. When a
 * login is known it consults PasswordsCache before the real comparison and caches successful
 * results; Spring's entry point passes no login, so it never uses the cache.
 */
package resto.security.passwords;

import com.google.common.base.Objects;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.NoOpPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.PredefinedGuids;
import resto.utils.Exceptions;
import resto.utils.HashUtils;
import resto.utils.RandomUtils;
import resto.utils.exceptions.EnumNotImplementedException;
import resto.utils.log4j.RestoLogger;

/*
 *  WARNING! For most cases use PasswordsService and passwords processing mechanisms instead of this class directly.
 */
public class RestoPasswordEncoder implements PasswordEncoder {

    private static final RestoLogger LOG = RestoLogger.getLogger(); //НЕ ЛОГИРУЙТЕ пароли на уровнях, отличных от trace!
    /**
     * Tested against the incoming text itself, not its hash; matches() requires the whole string
     * to be "TransportUser_" followed by an optional minus and digits.
     */
    private static final Pattern TRANSPORT_USER_PASSWORD_PATTERN = Pattern.compile("TransportUser_-?\\d*");
    /**
     * Spring's BCrypt strength is a log2 cost, so 10 means 2^10 key-expansion rounds per encode or
     * match.
     */
    private static final int BCRYPT_NUMBER_OF_ROUNDS = 10;

    /**
     * The no-op encoder returns its input unchanged and compares by plain equality, so SHA-1
     * storage is the hash string itself.
     */
    private static final PasswordEncoder SHA1_TO_SHA1_PASSWORD_ENCODER = NoOpPasswordEncoder.getInstance();

    private static final PasswordEncoder RAW_TO_SHA1_PASSWORD_ENCODER = new PasswordEncoder() {
        @Override
        public String encode(CharSequence rawPassword) {
            return HashUtils.sha1Hash(rawPassword.toString());
        }

        @Override
        public boolean matches(CharSequence rawPassword, String encodedPassword) {
            // Objects.equal is null-safe, so a null stored value yields false rather than an
            // exception.
            return Objects.equal(encodedPassword, HashUtils.sha1Hash(rawPassword.toString()));
        }
    };

    /**
     * The BCrypt input is the SHA-1 hash string, never the raw password, so a client-side hash can
     * be checked against a BCrypt value directly.
     */
    private static final PasswordEncoder SHA1_TO_BCRYPT_PASSWORD_ENCODER = new BCryptPasswordEncoder(BCRYPT_NUMBER_OF_ROUNDS, RandomUtils.NON_BLOCKING_SECURE_RANDOM);

    private static final RestoPasswordEncoder INSTANCE = new RestoPasswordEncoder();

    private RestoPasswordEncoder() { }

    @NotNull
    public static PasswordEncoder getInstanceForSpring() { //ТОЛЬКО ДЛЯ ИСПОЛЬЗОВАНИЯ В CUSTOM UserDetailsService и КОМПОНЕНТАХ АУТЕНТИФИКАЦИИ! в других случаях исп. PasswordsService и смежное.
        return INSTANCE;
    }

    @NotNull public static String encodeRaw(@Nullable CharSequence rawPassword) { return encode(rawPassword, true); }

    @NotNull public static String encodeSha1(@Nullable CharSequence sha1PasswordHash) { return encode(sha1PasswordHash, false); }

    @NotNull
    private static String encode(@Nullable CharSequence incomingPassword, boolean isIncomingPasswordRaw) {
        // An empty incoming password is stored as the empty string, which matches() later always
        // rejects.
        if (PasswordUtils.isEmptyPassword(incomingPassword))
            return "";

        // For encodeSha1 the input is taken as the hash as is, with no format check.
        final String sha1IncomingPasswordHash = isIncomingPasswordRaw ? RAW_TO_SHA1_PASSWORD_ENCODER.encode(incomingPassword) : incomingPassword.toString();
        // Default passwords and transport user passwords are never stored in BCrypt
        final boolean shouldEncryptToBCrypt = PasswordEncodeFormat.BCRYPT == RestoServiceLocator.get(RestoProperties.class).getAuthPasswordsHashEncodeFormat()
                && !DefaultPasswords.isSha1PasswordDefault(sha1IncomingPasswordHash)
                && !TRANSPORT_USER_PASSWORD_PATTERN.matcher(incomingPassword.toString()).matches();

        return shouldEncryptToBCrypt ? SHA1_TO_BCRYPT_PASSWORD_ENCODER.encode(sha1IncomingPasswordHash)
                               : SHA1_TO_SHA1_PASSWORD_ENCODER.encode(sha1IncomingPasswordHash);
    }

    @Override
    public String encode(CharSequence rawPassword) { //метод для внутреннего использования спрингом. Спринг использует его при авторизации, при несовпадении строк логина для exception'а.
        // Only this exact literal is accepted; any other input throws instead of returning a hash.
        if (!"userNotFoundPassword".equals(rawPassword.toString()))
            throw Exceptions.illegalState("RestoPasswordEncoder#encode is used for Spring Security internal purposes only. It must not be called in other cases.");
        return RAW_TO_SHA1_PASSWORD_ENCODER.encode(rawPassword);
    }


    // Точки входа, проверяющие хеш, зашифрованный на клиенте.
    public static boolean matchesSha1(@NotNull String login, @Nullable CharSequence sha1PasswordHash, @Nullable String encodedPassword) {
        // The static entry delegates to the singleton so it shares the private matching logic.
        return INSTANCE.matchesSha1Impl(login, sha1PasswordHash, encodedPassword);
    }
    private boolean matchesSha1Impl(@NotNull String login, @Nullable CharSequence sha1PasswordHash, @Nullable String encodedPassword) {
        // false marks the input as already hashed; passing the login enables the cache and the
        // transport-user exemption.
        return matches(login, sha1PasswordHash, encodedPassword, false);
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////

    // ТОЛЬКО ДЛЯ ИСПОЛЬЗОВАНИЯ В CUSTOM UserDetailsService и других компонентах аутентификации.
    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        // A null login skips the cache and the transport-user format exemption; the input is
        // treated as raw and hashed first.
        return matches(null, rawPassword, encodedPassword, true);
    }

    private boolean matches(@Nullable String login, @Nullable CharSequence incomingPassword, @Nullable String encodedPassword, boolean isIncomingPasswordRaw) {
        if (PasswordUtils.isEmptyPassword(incomingPassword)) {
            LOG.info.format("Auth failed: incoming password is empty. Incoming password: %s", isIncomingPasswordRaw ? PasswordUtils.maskRawPassword(incomingPassword) : PasswordUtils.maskPasswordHash(incomingPassword));
            return false;
        }
        if (PasswordUtils.isEmptyPassword(encodedPassword)) {
            LOG.info.format("Auth failed: encoded password is empty. Encoded password: %s", PasswordUtils.maskPasswordHashWithLength(encodedPassword));
            return false;
        }

        final PasswordEncodeFormat encodedPasswordFormat;
        // An encoded value that PasswordUtils reports as neither BCrypt nor SHA-1 fails
        // authentication with a warning instead of being compared.
        if (PasswordUtils.isBCrypt(encodedPassword)) {
            encodedPasswordFormat = PasswordEncodeFormat.BCRYPT;
        } else if (PasswordUtils.isSha1(encodedPassword)) {
            encodedPasswordFormat = PasswordEncodeFormat.SHA1;
        } else {
            LOG.warn.format("Auth failed: unknown encoded password format found: %s", PasswordUtils.maskPasswordHashWithLength(encodedPassword));
            return false;
        }

        // A correct password still fails when its stored format has been switched off in
        // configuration.
        if (!isHashEncodeFormatEnabled(encodedPasswordFormat, login)) {
            LOG.info.format("Auth failed: encoded password format is disabled in resto.properties. Encoded password: %s, hash format: %s", PasswordUtils.maskPasswordHashWithLength(encodedPassword), encodedPasswordFormat);
            return false;
        }

        // Hashing raw input here makes both branches below compare SHA-1 hashes.
        String sha1IncomingPasswordHash = isIncomingPasswordRaw ? RAW_TO_SHA1_PASSWORD_ENCODER.encode(incomingPassword) : incomingPassword.toString();
        final PasswordsCache cache = RestoServiceLocator.get(PasswordsCache.class);
        if (login != null) {
            // A cache miss or rejection falls through to the full comparison, so the cache can
            // only speed up a success, never deny one.
            if (cache.check(login, sha1IncomingPasswordHash, encodedPassword))
                return true;
        }

        // BCrypt values are verified by re-hashing with their embedded salt; SHA-1 values by
        // string equality.
        boolean result = PasswordEncodeFormat.BCRYPT == encodedPasswordFormat
                                 ? SHA1_TO_BCRYPT_PASSWORD_ENCODER.matches(sha1IncomingPasswordHash, encodedPassword)
                                 : SHA1_TO_SHA1_PASSWORD_ENCODER.matches(sha1IncomingPasswordHash, encodedPassword);
        // Only successful matches are cached, so failed attempts never populate the cache.
        if (login != null && result)
            cache.put(login, sha1IncomingPasswordHash, encodedPassword);
        return result;
    }

    private static boolean isHashEncodeFormatEnabled(@NotNull PasswordEncodeFormat format, @Nullable String login) {
        final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        // For the transport user, with random passwords enabled, both formats count as enabled
        // regardless of the per-format settings.
        if (login != null && login.equals(PredefinedGuids.USER_TRANSPORT.getSystemName())
                && restoProperties.isAuthPasswordsTransportUserRandomEnabled()) {
            return true;
        }

        switch (format) {
            case SHA1: return restoProperties.isAuthPasswordsHashSha1Enabled();
            case BCRYPT: return restoProperties.isAuthPasswordsHashBCryptEnabled();
            // Reached only if a new PasswordEncodeFormat constant is added without a case here.
            default: throw new EnumNotImplementedException(format);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static PasswordEncoder getSha1ToBCryptPasswordEncoder() {
        // Returns the shared BCrypt encoder, which expects SHA-1 hashes as input.
        return SHA1_TO_BCRYPT_PASSWORD_ENCODER;
    }
}
