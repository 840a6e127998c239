/*
 * Remembers, per login, the SHA-1 hash that last matched a given stored encoded password, so a
 * repeat check can skip the full comparison. put records a (hash, encoded password) pair under the
 * login, and entries expire a configured time after being written. check looks up the login and
 * drops the entry when the stored encoded password has changed. Otherwise it compares the incoming
 * hash by content and returns true only on an exact match.
 */
package resto.security.passwords;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoCoreProperties;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

class PasswordsCache {

    private static final RestoLogger LOG = RestoLogger.getLogger(); //НЕ ЛОГИРУЙТЕ пароли на уровнях, отличных от trace!

    @NotNull
    private final Cache<String, Pair<CharSequence, String>> cache;

    /**
     * The lifetime is read once here, so a later change to the property does not affect entries of
     * an existing instance; expiry counts from the put, and reads do not extend it.
     */
    private PasswordsCache(@NotNull RestoCoreProperties restoProperties) {
        cache = CacheBuilder.newBuilder()
                .expireAfterWrite(restoProperties.getAuthPasswordsCacheLifeTime(), TimeUnit.MILLISECONDS)
                .build();
    }

    void put(@NotNull String login, @NotNull CharSequence sha1PasswordHash, @NotNull String encodedPassword) {
        // A new put for the same login replaces the previous pair.
        cache.put(login, Pair.create(sha1PasswordHash, encodedPassword));
        LOG.t(trace -> trace.format("Password added to the cache. Login: %s, sha1 password hash: %s, encoded password: %s",
                login, PasswordUtils.maskPasswordHash(sha1PasswordHash), PasswordUtils.maskPasswordHashWithLength(encodedPassword)));
    }

    boolean check(@NotNull String login, @NotNull CharSequence sha1PasswordHash, @NotNull String encodedPassword) {
        Pair<CharSequence, String> passwords = cache.getIfPresent(login);
        if (passwords == null) {
            LOG.t(trace -> trace.format("Password not found in the cache for login: %s", login));
            return false;
        }

        // A differing encoded password means the cached pair belongs to an old password, so the
        // entry is invalidated rather than kept; a stale hash can then never validate against the
        // new password.
        if (!passwords.getSecondStrict().equals(encodedPassword)) {
            LOG.t(trace -> trace.format("Password has removed from the cache due to the password change. " +
                            "Login: %s, old sha1 password hash: %s, old encoded password: %s",
                    login, PasswordUtils.maskPasswordHash(passwords.getFirst()), PasswordUtils.maskPasswordHashWithLength(passwords.getSecond())));
            cache.invalidate(login);
            return false;
        }

        // toString().contentEquals compares characters, so a hash passed as any CharSequence
        // matches an equal String; a mismatch leaves the entry in place, so one wrong attempt does
        // not evict it.
        if (passwords.getFirstStrict().toString().contentEquals(sha1PasswordHash)) {
            LOG.t(trace -> trace.format("Password validated in the cache. Login: %s, sha1 password hash: %s, encoded password: %s",
                    login, PasswordUtils.maskPasswordHash(sha1PasswordHash), PasswordUtils.maskPasswordHashWithLength(encodedPassword)));
            return true;
        }
        else {
            LOG.t(trace -> trace.format("Password rejected in the cache. Login: %s, sha1 password hash: %s, encoded password: %s",
                    login, PasswordUtils.maskPasswordHash(sha1PasswordHash), PasswordUtils.maskPasswordHashWithLength(encodedPassword)));
            return false;
        }
    }
}
