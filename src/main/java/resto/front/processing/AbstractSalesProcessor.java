/*
 * Sales-side processor that folds ItemSaleEvent data into item stubs and holds the revenue account
 * and the destination account for the documents it creates. Both accounts are optional: the
 * getters fall back to defaults from AbstractOutgoingDocument when unset. Equality and hashing use
 * these resolved values, so a processor with no account equals one set explicitly to the default.
 */
package resto.front.processing;

import com.google.common.base.Objects;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.documents.AbstractDocument;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.AbstractOutgoingDocument;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ProductKey;
import resto.db.DataClass;
import resto.db.DefaultNull;

@DataClass
public abstract class AbstractSalesProcessor<
        TKey extends BaseSalesDocumentHeader,
        TItem extends ProductDocumentItem,
        TDoc extends AbstractDocument<TItem> & PartiallyProcessableDocument<TItem, TKey>>
        extends AbstractDocumentProcessor<TKey, ItemSaleEvent, TItem, TDoc> {

    /**
     * Счет, на котором формируется выручка
     */
    @DefaultNull
    private Account revenueAccount;
    @DefaultNull
    private Account accountTo;

    public Account getRevenueAccount() {
        return revenueAccount != null ? revenueAccount : getDefaultRevenueAccount();
    }

    public void setRevenueAccount(Account revenueAccount) {
        this.revenueAccount = revenueAccount;
    }


    protected static Account getDefaultRevenueAccount() {
        return AbstractOutgoingDocument.getDefaultRevenueAccount();
    }

    protected static Account getDefaultAccountTo() {
        return AbstractOutgoingDocument.getDefaultAccountTo();
    }

    public Account getAccountTo() {
        return accountTo != null ? accountTo : getDefaultAccountTo();
    }

    public void setAccountTo(Account accountTo) {
        this.accountTo = accountTo;
    }

    @Override
    public boolean equals(Object o) {
        // Besides super.equals, compares the resolved accounts from the getters rather than the
        // raw fields, matching the values hashCode uses.
        return super.equals(o) && o instanceof AbstractSalesProcessor
                && Objects.equal(getRevenueAccount(), ((AbstractSalesProcessor) o).getRevenueAccount())
                && Objects.equal(getAccountTo(), ((AbstractSalesProcessor) o).getAccountTo());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getClass(), getRevenueAccount(), getAccountTo());
    }

    /**
     * Добавляет данные события продажи к зерну позиции.
     *
     * @param productKey ключ, по которому производится трансформация
     * @param stub зерно позиции которая будет трансформирована
     * @param event событие продажи
     *
     */
    @Override
    public void updateItemStub(@NotNull ProductKey productKey, @NotNull ItemStub stub, @NotNull ItemSaleEvent event) {
        // Store, product, size, amount factor and VAT percent are overwritten by each event. Sum,
        // discount sum, amount and VAT sum accumulate across events.
        stub.setStore(event.getOrRetrieveStore());
        stub.setProduct(productKey.getProduct());
        stub.setProductSize(productKey.getProductSize());
        stub.setAmountFactor(productKey.getAmountFactor());
        // The processor itself is passed along, so setting the percent depends on what this
        // processor supports.
        stub.setNdsPercentIfSupported(productKey.getNdsPercent(), this);
        stub.setSum(stub.getSum().add(event.getDishSum()));
        // The discount sum accumulates the dish sum after dish discount, not the discount itself:
        // dish sum 100 with discount 15 adds 85.
        final BigDecimal sumMinusDishDiscount = event.getDishSum().subtract(event.getDishDiscountSum());
        stub.setDiscountSum(stub.getDiscountSum().add(sumMinusDishDiscount));
        stub.setAmount(stub.getAmount().add(event.getDishAmount()));
        stub.setNdsSum(stub.getNdsSum().add(event.getNdsSum()));
    }
}
