/*
 * Answers token lookups from memory through two indexed views registered with the memory entity
 * manager, and caches secrets that have already been verified. One view maps launcher ids to VALID
 * tokens and feeds isValidToken; the other maps terminal ids to non-deleted tokens and feeds
 * isTokenIssued and tryGetToken. The cache lets a repeated valid check compare Guids instead of
 * running BCrypt again.
 */
package resto.devices;

import com.google.common.collect.Ordering;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.utils.Pair;

public class TerminalTokensDao {
    @NotNull
    private final AbstractMemoryEntityManager entityManager;

    private final DefaultIndexedView<TerminalToken, String, Guid, Guid>
            actualTokensByLauncherIds;
    private final DefaultIndexedView<TerminalToken, Guid, Guid, Guid>
            tokensByTerminals;

    @SuppressWarnings("ConstantConditions")
    public TerminalTokensDao(@NotNull final AbstractMemoryEntityManager entityManager) {
        // Keyed by the terminal's launcher id. The filter admits only VALID tokens whose terminal
        // has a non-null launcher id, so revoking or deleting a token removes it from this view.
        actualTokensByLauncherIds = new DefaultIndexedView<>(
                "TerminalToken_launcherId",
                t -> t.getTerminal().getLauncherId(),
                IndexHashingStrategy.EQUALITY_NOTNULL,
                t -> t != null && t.getTerminal().getLauncherId() != null && t.getStatus() == TerminalTokenStatus.VALID,
                Entity.FUNCTION_ID,
                Ordering.natural(),
                Entity.FUNCTION_ID,
                Ordering.natural(),
                true);

        // Keyed by terminal id and excludes only DELETED tokens; REVOKED ones stay so the manager
        // can find and replace them.
        tokensByTerminals = new DefaultIndexedView<>(
                "TerminalToken_terminal",
                t -> t.getTerminal().getId(),
                IndexHashingStrategy.EQUALITY_NOTNULL,
                t -> t != null && !t.isDeleted(),
                Entity.FUNCTION_ID,
                Ordering.natural(),
                Entity.FUNCTION_ID,
                Ordering.natural(),
                true);

        this.entityManager = entityManager;
        this.entityManager.addIndexedView(TerminalToken.class, actualTokensByLauncherIds);
        this.entityManager.addIndexedView(TerminalToken.class, tokensByTerminals);
    }

    /**
     * Cache between the terminal identifier and the corresponding pair of the secret and the string that is a BCrypt
     * hash computed based on the secret string and a salt.
     */
    private final Map<Guid, SecretAndHash> validTokensHashesCache = new HashMap<>();

    /**
     * Example: the first correct check runs BCrypt and caches (secret, hash), and later checks
     * against the same hash just compare Guids, so a wrong secret fails without BCrypt. After
     * updateSecretHash the stored hash differs, the entry is dropped, and BCrypt runs against the
     * new hash. Tokens that are not VALID are absent from the view and return false here.
     */
    boolean isValidToken(@NotNull final String launcherId, @NotNull final Guid secret) {
        final TerminalToken token = actualTokensByLauncherIds.getUniqueElement(launcherId);
        if (token != null) {
            final Guid terminalId = token.getTerminal().getId();
            final String hash = token.getSecretHash();

            final SecretAndHash entry = validTokensHashesCache.get(terminalId);
            if (entry != null) {
                if (entry.getHash().equals(hash)) {
                    return entry.getSecret().equals(secret);
                } else {
                    validTokensHashesCache.remove(terminalId);
                }
            }

            if (token.matches(secret)) {
                validTokensHashesCache.put(terminalId, new SecretAndHash(secret, hash));
                return true;
            }
        }
        return false;
    }

    boolean isTokenIssued(@NotNull final Terminal terminal) {
        // True for both VALID and REVOKED tokens, because the view excludes only deleted ones.
        return !tokensByTerminals.getAll(terminal.getId()).isEmpty();
    }

    @Nullable
    TerminalToken tryGetToken(@NotNull final Terminal terminal) {
        return tokensByTerminals.getUniqueElement(terminal.getId());
    }

    private static final class SecretAndHash extends Pair<Guid, String> {
        public SecretAndHash(@NotNull final Guid secret, @NotNull final String hash) {
            super(secret, hash);
        }

        @SuppressWarnings({"ConstantConditions"})
        @NotNull
        public Guid getSecret() {
            return getFirstStrict();
        }

        @SuppressWarnings({"ConstantConditions"})
        @NotNull
        public String getHash() {
            return getSecondStrict();
        }
    }
}
