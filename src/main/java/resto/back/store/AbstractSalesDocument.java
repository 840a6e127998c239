/*
 * Base for sales documents, outgoing assembly-writeoff documents that have no supplier. addItem
 * computes a price from the amount and sum, lets the subclass build the item through createItem,
 * recomputes its price without Nds, appends it and then recalculates the default store from all
 * items. createRecord extends the base list record with the automatic, editable and save-blocking
 * flags and the total discount.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.documents.DocumentStatus;
import resto.back.documents.SalesDocumentListRecord;
import resto.front.User;
import resto.front.processing.BaseSalesDocumentHeader;

@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractSalesDocument<T extends AbstractAssemblyWriteoffOutgoingItem<?>, THeader extends BaseSalesDocumentHeader>
        extends AbstractAssemblyWriteoffOutgoingDocument<T, THeader> {

    protected AbstractSalesDocument() {}

    protected AbstractSalesDocument(
            @NotNull Date dateIncoming,
            @NotNull String documentNumber,
            Account revenueAccount,
            Account accountTo,
            Account revenueDebitAccount) {
        super(dateIncoming, null, documentNumber, revenueAccount, accountTo, revenueDebitAccount);
    }

    @Nullable
    @Override
    public User getSupplier() {
        return null;
    }

    /**
     * Добавить одну позицию в документ
     *
     * @param product      Продукт
     * @param productSize  Размер продукта
     * @param amountFactor Коэффициент количества (для перевоплощения в единицу измерения продукта)
     * @param store        Хранилище
     * @param amount       Количество
     * @param sum          Сумма по строке
     * @param discountSum  Сумма скидки по строке
     */
    public T addItem(Product product, @Nullable ProductSize productSize, @NotNull BigDecimal amountFactor,
                     Store store, BigDecimal amount,
                     BigDecimal sum, BigDecimal discountSum)
    {
        // The price is derived from amount and sum through AbstractInvoiceItem.calcPrice, with the
        // product passed and the last argument null.
        final BigDecimal price = AbstractInvoiceItem.calcPrice(amount, sum, product, null);
        final T item = createItem(product, productSize, amountFactor, store, amount, sum, discountSum, price);
        // Must run after createItem has set the price, since it recomputes the price without Nds
        // from the item's values.
        item.recomputeAndUpdatePriceWithoutNds();
        items.add(item);
        // Recalculated after every add, so the default store always reflects the whole item list.
        calculateDefaultStore();
        return item;
    }

    protected abstract T createItem(Product product,
                                    @Nullable ProductSize productSize,
                                    @NotNull BigDecimal amountFactor,
                                    Store store,
                                    BigDecimal amount,
                                    BigDecimal sum,
                                    BigDecimal discountSum,
                                    BigDecimal price);

    /**
     * Sets defaultStore to the store shared by all items, or null when they differ; for example,
     * items at stores A, A give A, while A, B give null. On an empty list the method returns early
     * and leaves defaultStore unchanged.
     */
    private void calculateDefaultStore() {
        if (items == null || items.isEmpty()) {
            return;
        }
        Store store = null;
        for (T item : items) {
            if (store == null) {
                store = item.getStore();
            } else if (!store.equals(item.getStore())) {
                store = null;
                break;
            }
        }
        updating();
        this.defaultStore = store;
        update();
    }

    @Override
    public Account getRevenueDebitAccount() {
        if (revenueDebitAccount == null) {
            // Filled on first call from DocumentHelper for this document type and kept in the
            // field, so later calls return the stored account.
            revenueDebitAccount = DocumentHelper.getRevenueDebitAccountFor(getType(), null);
        }

        return revenueDebitAccount;
    }

    @Override
    public SalesDocumentListRecord createRecord() {
        SalesDocumentListRecord aRecord = new SalesDocumentListRecord();
        // Copies the base record's fields first, then adds the sales-specific flags.
        aRecord.copyFrom(super.createRecord());
        aRecord.setAutomatic(isAutomatic());
        aRecord.setEditable(isEditable());
        aRecord.setDisableUserSaving(getDisableUserSaving());

        BigDecimal discountSum = BigDecimal.ZERO;
        BigDecimal selfPriceSum = BigDecimal.ZERO;
        // Adds up each item's discount sum; with no items the total stays zero.
        for (T item : getItems()) {
            discountSum = discountSum.add(item.getDiscountSum());
        }

        aRecord.setDiscountSum(discountSum);
        aRecord.setSelfPriceSum(selfPriceSum);
        return aRecord;
    }

    @Override
    public abstract THeader getHeader();

    /**
     * Empty on purpose, since a sales document has no supplier to validate.
     */
    @Override
    protected void validateSupplier(DocumentStatus newStatus) {
    // у документа продажи нет поставщика
    }
}
