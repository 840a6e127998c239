/*
 * Keeps an in-memory index of non-deleted tokens keyed by cash register id, which is registered
 * with the entity manager when the DAO is built. It looks up a register's token and retires it on
 * the spot if it has expired.
 */
package resto.devices;

import com.google.common.collect.Ordering;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;

public class CashRegisterTokensDao {

    @NotNull
    private final AbstractMemoryEntityManager entityManager;

    private final DefaultIndexedView<CashRegisterToken, Guid, Guid, Guid> tokensByCashRegisters;

    public CashRegisterTokensDao(@NotNull AbstractMemoryEntityManager entityManager) {
        // The key is the register id and null keys are not allowed. The filter drops null and
        // DELETED tokens, so marking a token deleted takes it out of the view.
        tokensByCashRegisters = new DefaultIndexedView<>(
                "CashRegisterToken_cashRegister",
                t -> t.getCashRegister().getId(), IndexHashingStrategy.EQUALITY_NOTNULL,
                t -> t != null && !t.isDeleted(),
                Entity.FUNCTION_ID, Ordering.natural(),
                Entity.FUNCTION_ID, Ordering.natural(), true);

        this.entityManager = entityManager;
        entityManager.addIndexedView(CashRegisterToken.class, tokensByCashRegisters);
    }

    @Nullable
    public CashRegisterToken tryGetTokenDeleteIfExpired(@NotNull CashRegister cashRegister) {
        CashRegisterToken token = tokensByCashRegisters.getUniqueElement(cashRegister.getId());
        // An expired token still has status VALID and so passes the filter. This read therefore
        // has a side effect: it deletes the token and returns null as if none existed.
        if (token != null && !token.isValid()) {
            token.markAsDeleted();
            return null;
        }
        return token;
    }

    DefaultIndexedView<CashRegisterToken, Guid, Guid, Guid> getTokensByCashRegisters() {
        return tokensByCashRegisters;
    }
}
