/*
 * Keeps two running income tables in step with accounting transactions as they are created, edited
 * and deleted. Once registered with the entity manager in initialize, it adds a transaction's sum
 * and amount into the per-store, per-product item dated at the transaction's rounded date, and
 * subtracts them again on removal. Store-income transactions feed the all-income table and INVOICE
 * transactions feed the invoice-income table; one transaction can feed both. An edit is handled as
 * a delete in onUpdating followed by an add in onUpdated.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.reports.StoreProductPair;
import resto.back.store.Store;
import resto.back.store.recompute.AbstractPriceTableItem;
import resto.back.store.recompute.PriceTableAllIncome;
import resto.back.store.recompute.PriceTableAllIncomeItem;
import resto.back.store.recompute.PriceTableInvoiceIncome;
import resto.back.store.recompute.PriceTableInvoiceIncomeItem;
import resto.back.store.recompute.ProductValue;
import resto.config.ServerComponent;
import resto.db.EntityManager;
import resto.db.ObjectEventListener;
import resto.db.hibernate.HibernateUtil;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

public class FillIncomeTablesListener implements ObjectEventListener<AccountingTransaction>, ServerComponent {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final EntityManager em;

    @NotNull
    private final PriceTableAllIncome priceTableAllIncome;

    @NotNull
    private final PriceTableInvoiceIncome priceTableInvoiceIncome;

    public FillIncomeTablesListener(@NotNull EntityManager em,
                                    @NotNull PriceTableAllIncome priceTableAllIncome,
                                    @NotNull PriceTableInvoiceIncome priceTableInvoiceIncome) {
        this.em = em;
        this.priceTableAllIncome = priceTableAllIncome;
        this.priceTableInvoiceIncome = priceTableInvoiceIncome;
    }

    @Override
    public void initialize() {
        // Events reach this listener only after this registration.
        em.addListener(AccountingTransaction.class, this);
    }

    @Override
    public void onCreated(AccountingTransaction transaction) {
        addIncome(transaction);
    }

    /**
     * Paired with onUpdated, an edit becomes a subtraction of the transaction's values followed by
     * an addition, so the tables net to the difference.
     */
    @Override
    public void onUpdating(AccountingTransaction transaction) {
        deleteIncome(transaction);
    }

    @Override
    public void onUpdated(AccountingTransaction transaction) {
        addIncome(transaction);
    }

    @Override
    public void onDeleted(AccountingTransaction transaction) {
        deleteIncome(transaction);
    }

    /**
     * Unloading needs no table change, so both unload hooks are empty.
     */
    @Override
    public void onUnloading(AccountingTransaction entity) {}

    @Override
    public void onUnloaded(AccountingTransaction entity) {}

    private void addIncome(AccountingTransaction transaction) {
        // Rounding gives the add and delete paths the same date key, so an item written here is
        // found again by deleteIncome for the same transaction.
        Date date = HibernateUtil.roundDateStrict(transaction.getDate());

        if (isStoreIncomeTransaction(transaction)) {
            StoreProductPair storeProduct = makeStoreProduct(transaction);
            // getByDate may return null or an item dated earlier than the transaction;
            // makeProductValueToAdd merges only when the dates match exactly.
            PriceTableAllIncomeItem currentItem = priceTableAllIncome.getByDate(storeProduct, date);

            ProductValue productValue = makeProductValueToAdd(transaction, currentItem, date);

            PriceTableAllIncomeItem incomeItem = new PriceTableAllIncomeItem(date, storeProduct, productValue);
            priceTableAllIncome.insertItem(incomeItem, true);
        }

        if (isInvoiceIncomeTransaction(transaction)) {
            StoreProductPair storeProduct = makeStoreProduct(transaction);
            PriceTableInvoiceIncomeItem currentItem = priceTableInvoiceIncome.getByDate(storeProduct, date);

            ProductValue productValue = makeProductValueToAdd(transaction, currentItem, date);

            PriceTableInvoiceIncomeItem incomeItem = new PriceTableInvoiceIncomeItem(date, storeProduct, productValue);
            priceTableInvoiceIncome.insertItem(incomeItem, true);
        }
    }

    /**
     * Builds the value to store at date. If currentItem starts exactly at date, the transaction is
     * added onto it; otherwise the transaction's own sum and amount start a new item. Example: an
     * item with amount 5 and sum 100 plus a transaction with amount 2 and sum 40 gives amount 7
     * and sum 140; with no item on that date it gives amount 2 and sum 40.
     */
    private ProductValue makeProductValueToAdd(AccountingTransaction transaction,
                                               @Nullable AbstractPriceTableItem currentItem,
                                               Date date) {
        BigDecimal sum = transaction.getSum();
        BigDecimal amountTo = transaction.getAmountTo();
        ProductValue productValue;

        if (currentItem != null && DateUtils.areEqual(currentItem.getDateFrom(), date)) {
            BigDecimal amountLeft = currentItem.getValue().getAmount().add(amountTo);
            BigDecimal sumLeft = currentItem.getValue().getSum().add(sum);

            // ProductValue takes the sum first, then the amount.
            productValue = new ProductValue(sumLeft, amountLeft);
        } else {
            productValue = new ProductValue(sum, amountTo);
        }
        return productValue;
    }

    /**
     * Mirrors addIncome with subtraction. When the remaining amount and sum are both zero, the
     * item is deleted instead of being stored with a zero value.
     */
    private void deleteIncome(AccountingTransaction transaction) {
        Date date = HibernateUtil.roundDateStrict(transaction.getDate());

        // A transaction with zero sum and zero amount is skipped for both tables, so it never
        // reaches the exception in makeProductValueToDelete. The invoice branch below has the
        // same check.
        if (isStoreIncomeTransaction(transaction) && isNotZeroIncome(transaction)) {
            StoreProductPair storeProduct = makeStoreProduct(transaction);
            PriceTableAllIncomeItem currentItem = priceTableAllIncome.getByDate(storeProduct, date);

            ProductValue productValue = makeProductValueToDelete(transaction, currentItem, date);

            if (DecimalUtils.isZero(productValue.getAmount()) && DecimalUtils.isZero(productValue.getSum())) {
                // currentItem is non-null here, because makeProductValueToDelete throws unless an
                // item dated exactly at date was found.
                priceTableAllIncome.deleteItem(currentItem.getId(), true);
            } else {
                PriceTableAllIncomeItem incomeItem = new PriceTableAllIncomeItem(date, storeProduct, productValue);
                priceTableAllIncome.insertItem(incomeItem, true);
            }
        }

        if (isInvoiceIncomeTransaction(transaction) && isNotZeroIncome(transaction)) {
            StoreProductPair storeProduct = makeStoreProduct(transaction);
            PriceTableInvoiceIncomeItem currentItem = priceTableInvoiceIncome.getByDate(storeProduct, date);

            ProductValue productValue = makeProductValueToDelete(transaction, currentItem, date);

            if (DecimalUtils.isZero(productValue.getAmount()) && DecimalUtils.isZero(productValue.getSum())) {
                priceTableInvoiceIncome.deleteItem(currentItem.getId(), true);
            } else {
                PriceTableInvoiceIncomeItem incomeItem = new PriceTableInvoiceIncomeItem(date, storeProduct, productValue);
                priceTableInvoiceIncome.insertItem(incomeItem, true);
            }
        }
    }

    private boolean isNotZeroIncome(AccountingTransaction transaction) {
        return ! (DecimalUtils.isZero(transaction.getSum()) && DecimalUtils.isZero(transaction.getAmountTo()));
    }

    /**
     * Unlike the add path, a missing item or one dated earlier throws, because a transaction being
     * removed must have been added on exactly this date. Example: an item with amount 5 and sum
     * 100, minus a transaction with amount 2 and sum 40, leaves amount 3 and sum 60. Subtracting
     * amount 5 and sum 100 leaves zeros, and the caller then deletes the item.
     */
    private ProductValue makeProductValueToDelete(AccountingTransaction transaction,
                                                  @Nullable AbstractPriceTableItem currentItem,
                                                  Date date) {
        ProductValue productValue;
        if (currentItem != null && DateUtils.areEqual(currentItem.getDateFrom(), date)) {
            BigDecimal amountLeft = currentItem.getValue().getAmount().subtract(transaction.getAmountTo());
            BigDecimal sumLeft = currentItem.getValue().getSum().subtract(transaction.getSum());

            productValue = new ProductValue(sumLeft, amountLeft);

            // A negative remainder is only logged; the value is still returned and stored by the
            // caller.
            if (amountLeft.compareTo(BigDecimal.ZERO) < 0 || sumLeft.compareTo(BigDecimal.ZERO) < 0) {
                LOG.warn.format("Negative new ProductValue for item after deleting transaction. " +
                                "New value: %s, item: %s, transaction: %s",
                                productValue, currentItem, transaction);
            }
        } else {
            throw RestoException.format("Wrong item found for transaction %s: %s", transaction, currentItem);
        }
        return productValue;
    }

    @NotNull
    private StoreProductPair makeStoreProduct(AccountingTransaction transaction) {
        // The cast requires the account-to of every income transaction to be a Store; any other
        // account type throws ClassCastException.
        return new StoreProductPair((Store) transaction.getAccountTo(), transaction.getProductTo());
    }

    private boolean isStoreIncomeTransaction(AccountingTransaction transaction) {
        // Store income is decided by the part type of the transaction type, not by the accounts
        // involved.
        return transaction.getType().getPartType(true).isStoreIncome();
    }

    private boolean isInvoiceIncomeTransaction(AccountingTransaction transaction) {
        return transaction.getType() == TransactionType.INVOICE;
    }
}
