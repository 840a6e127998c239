/*
 * Editable copy of a transaction leg. A transaction's parts are not changed in place: the caller
 * takes a modifiable copy, edits its account, counteragent or product, and hands it back to the
 * transaction, which stores an unmodifiable copy of it.
 */
package resto.back.accounting;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.front.User;

public class ModifiableAccountingTransactionPart extends AccountingTransactionPart {

    public ModifiableAccountingTransactionPart(@NotNull AccountingTransactionPart copyFrom) {
        super(copyFrom);
    }

    @Override
    public void setAccount(Account account) {
        super.setAccount(account);
    }

    @Override
    public void setCounteragent(@Nullable User counteragent) {
        super.setCounteragent(counteragent);
    }

    @Override
    public void setProduct(@Nullable Product product) {
        super.setProduct(product);
    }

    /**
     * A plain copy, so later edits of this object do not reach the transaction.
     */
    @Override
    public AccountingTransactionPart unmodifiable() {
        return new AccountingTransactionPart(this);
    }
}
