/*
 * Builds incoming returned invoices from item sale events, with each line's cost drawn from the
 * store's stock on the invoice date. getHeader takes the date, store, conception, session and
 * processing mode from the event and adds the processor's two fixed accounts. updateItemStub adds
 * each event's amounts and sums into a stub per product key, and createNewItem and updateItem turn
 * stubs into invoice lines with their signs flipped. Line cost comes from the store balance, and
 * failing that from the latest store writeoff. The three accounts are set at construction and are
 * part of equality and hashing.
 */
package resto.front.processing;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.accounting.Account;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentType;
import resto.back.reports.StoreProductPair;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.IncomingReturnedInvoice;
import resto.back.store.IncomingReturnedInvoiceItem;
import resto.back.store.Product;
import resto.back.store.ProductKey;
import resto.back.store.ProductType;
import resto.back.store.Store;
import resto.back.store.StoreBalance;
import resto.back.store.WithLocalTaxInfo;
import resto.back.store.balance.StoresProductsBalance;
import resto.back.store.recompute.ProductValue;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.front.CafeSetup;
import resto.index.IntervalCriteria;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;

/**
 * Document processor that creates incoming returned invoices from item sale events.
 */
@DataClass
public class IncomingReturnedInvoiceProcessor
        extends AbstractDocumentProcessor<IncomingReturnInvoiceHeader, ItemSaleEvent, IncomingReturnedInvoiceItem, IncomingReturnedInvoice> {

    private @NotNull Account revenueAccount;
    private @NotNull Account revenueDebitAccount;
    private @NotNull Account accountTo;

    /**
     * Leaves all three accounts null despite their annotations, and assertIsValid rejects an
     * instance left in this state.
     */
    protected IncomingReturnedInvoiceProcessor() {
        revenueAccount = null;
        accountTo = null;
        revenueDebitAccount = null;
    }

    public IncomingReturnedInvoiceProcessor(@NotNull Account revenueAccount, @NotNull Account accountTo) {
        this.revenueAccount = revenueAccount;
        this.accountTo = accountTo;
        // The debit account is not a parameter: it is read from the cafe's chart of accounts when
        // the processor is built, so the cafe setup must already be loaded.
        this.revenueDebitAccount = CafeSetup.getCafe().getChartOfAccounts().getRevenueIncoming();
    }

    @Override
    public IncomingReturnInvoiceHeader getHeader(ItemSaleEvent itemSaleEvent) {
        return new IncomingReturnInvoiceHeader(
                SessionWriteoffHelper.calculateDateIncoming(itemSaleEvent, getDocumentType()),
                itemSaleEvent.getOrRetrieveStore(),
                revenueAccount,
                accountTo,
                itemSaleEvent.getConception(),
                itemSaleEvent.getSession().getId(),
                itemSaleEvent.calculateIncomingReturnedInvoiceProcessingModeOrDefault());
    }

    @Override
    public IncomingReturnedInvoiceItem createNewItem(IncomingReturnedInvoice document, ItemStub itemStub) {
        // Cost is valued for the document's date, not the event time, and for the one store and
        // product of the stub.
        ProductValue productValue = getCostForStoreProduct(document.getDateIncoming(),
                itemStub.getStore(), itemStub.getProduct());

        BigDecimal cost = DecimalUtils.guardNulls(productValue.getCost());
        // The average sum is asked for the negated stub amount, the same quantity the line
        // records. Both values pass through DecimalUtils.guardNulls before being stored on the
        // item.
        BigDecimal sum = DecimalUtils.guardNulls(productValue.getAverageProductSum(itemStub.getAmount().negate()));

        // Every stub quantity and sum is negated, so a stub that added up to an amount of -2 and a
        // sum of -50 gives a line with amount 2 and sum 50; NDS percent, size and factor pass
        // through unchanged.
        IncomingReturnedInvoiceItem item = document.addItem(
                itemStub.getProduct(), itemStub.getStore(), BigDecimal.ONE,
                itemStub.getAmount().negate(), itemStub.getSum().negate(),
                itemStub.getDiscountSum().negate(), null,
                cost, sum,
                itemStub.getNdsSum().negate(),
                itemStub.getNdsPercent(),
                itemStub.getProductSize(),
                itemStub.getAmountFactor());
        item.setSplitVat(itemStub.isSplitVat());

        // The sum without NDS is derived from the line's after-discount sum before the recompute
        // calls below, which take prices from the sums already set.
        item.setSumWithoutNds(item
                .getSumAfterDiscount()
                .subtract(itemStub.getNdsSum().negate()));

        item.recomputeAndUpdatePriceWithSum();
        item.recomputeAndUpdateNdsSum();
        item.recomputeAndUpdatePriceWithoutNds();

        // A new line copies the stub's local tax info, while updateItem adds it onto what the line
        // already holds.
        WithLocalTaxInfo.copySecondToFirst(item, itemStub, true);

        return item;
    }

    @Override
    protected @NotNull IncomingReturnedInvoice createNewDocumentSpecific(IncomingReturnInvoiceHeader header) {
        // The date is converted from the header's zoned date; the revenue and target accounts come
        // from this processor rather than the header.
        IncomingReturnedInvoice document = new IncomingReturnedInvoice(
                DateUtils.toDate(header.getDateIncoming()),
                null, "",
                revenueAccount,
                accountTo,
                revenueDebitAccount,
                null, header.getProcessingMode(), true, false);
        // The default store and session id are set after construction, from the header produced by
        // getHeader.
        document.setDefaultStore(header.getStore());
        document.setSessionId(header.getSessionId());
        return document;
    }

    @Override
    public void updateItem(IncomingReturnedInvoiceItem item, ItemStub itemStub) {
        // Merging values the line's existing income sum and amount as a ProductValue and asks for
        // its average sum at the new total amount, so the line keeps the cost basis it was created
        // with instead of looking the balance up again.
        ProductValue productValue = new ProductValue(item.getIncomeSum(), item.getAmount());
        BigDecimal sum = productValue.getAverageProductSum(item.getAmount().add(itemStub.getAmount().negate()));

        item.setIncomeSum(sum);

        // Sums and discounts accumulate negated stub values, following the sign rule of
        // createNewItem.
        item.setSum(item.getSum().add(itemStub.getSum().negate()));
        item.setDiscountSum(item.getDiscountSum().add(itemStub.getDiscountSum().negate()));

        item.setAmount(item.getAmount().add(itemStub.getAmount().negate()));
        // NDS percent, split VAT, size and amount factor are replaced by the latest stub's values,
        // not combined.
        item.setNdsPercent(itemStub.getNdsPercent());
        item.setSplitVat(itemStub.isSplitVat());

        item.setProductSize(itemStub.getProductSize());
        item.setAmountFactor(itemStub.getAmountFactor());

        item.recomputeAndUpdatePriceWithSum();
        item.recomputeAndUpdatePriceWithoutNds();
        item.recomputeAndUpdateNdsSum();

        WithLocalTaxInfo.addSecondToFirst(item, itemStub, true);
    }

    @Override
    public void updateItemStub(@NotNull ProductKey key, @NotNull ItemStub stub, @NotNull ItemSaleEvent event) {
        stub.setStore(event.getOrRetrieveStore());

        stub.setProduct(key.getProduct());
        stub.setProductSize(key.getProductSize());
        stub.setAmountFactor(key.getAmountFactor());

        // Passing this lets the stub check isNdsSupported, which is always true here.
        stub.setNdsPercentIfSupported(event.getNdsPercent(), this);
        stub.setSplitVat(event.isSplitVat());

        stub.setAmount(stub.getAmount().add(event.getDishAmount()));
        stub.setSum(stub.getSum().add(event.getDishSum()));
        // The field named discountSum accumulates the sum after discount: a dish sum of 100 with a
        // discount of 15 adds 85.
        BigDecimal sumMinusDishDiscount = event.getDishSum().subtract(event.getDishDiscountSum());
        stub.setDiscountSum(stub.getDiscountSum().add(sumMinusDishDiscount));
        stub.setNdsSum(stub.getNdsSum().add(event.getNdsSum()));
        WithLocalTaxInfo.addSecondToFirst(stub, event, false);
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.INCOMING_RETURNED_INVOICE;
    }

    @Override
    public boolean isNdsSupported() {
        return true;
    }

    @Override
    public boolean isLocalTaxSupported() {
        return true;
    }

    /**
     * Looks the value up in three steps: the store balance on the date, then zero for dishes, then
     * the latest store writeoff on or before the date.
     */
    private static @NotNull ProductValue getCostForStoreProduct(@NotNull Date dateIncoming,
                                                                @NotNull Store store,
                                                                @NotNull Product product) {
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        AmountMap<StoreProductPair, BigDecimal> amountsMap = transactionsDao.getTotalDetailedAmountByStoresProducts(
                dateIncoming, Lists.newArrayList(store), Lists.newArrayList(product));

        AmountMap<StoreProductPair, BigDecimal> sumsMap = transactionsDao.getTotalDetailedSumByStoresProducts(
                dateIncoming, Lists.newArrayList(store), Lists.newArrayList(product));

        // The balance is built from the detailed amount and sum totals as of dateIncoming, limited
        // to this one store and product.
        StoreBalance balance = new StoresProductsBalance(dateIncoming, amountsMap, sumsMap)
                .getBalance(store);

        // Requires both amount and sum to be nonzero, so a balance of 4 units worth 0 falls
        // through to the steps below.
        if (balance != null && !DecimalUtils.isZero(balance.getAmount(product))
                && !DecimalUtils.isZero(balance.getSum(product)))
            return new ProductValue(balance.getSum(product), balance.getAmount(product));
        // A dish with no usable balance is valued at zero without searching for a writeoff.
        if (product.getType() == ProductType.DISH)
            return new ProductValue(BigDecimal.ZERO, BigDecimal.ZERO);

        // No usable balance: take the value of the latest store writeoff on or before the date
        TransactionWrapper lastWriteoffTransaction = null;
        // Descending order makes the first writeoff met the latest one, so the loop stops there.
        Iterator<? extends TransactionWrapper> transactions = transactionsDao.selectRange(
                IntervalCriteria.lessOrEqualsThan(dateIncoming),
                store, product, TransactionsDao.SortOrder.DESCENDING);

        while (transactions.hasNext()) {
            TransactionWrapper trn = transactions.next();

            if (trn.isStoreWriteoff()) {
                lastWriteoffTransaction = trn;
                break;
            }
        }

        // With no writeoff found, the value is zero for both sum and amount.
        return lastWriteoffTransaction == null ?
                new ProductValue(BigDecimal.ZERO, BigDecimal.ZERO) :
                lastWriteoffTransaction.getProductValue();
    }

    /**
     * Проверяет валидность объекта
     * @throws DisplayableException выбрасывается при невалидности
     */
    public void assertIsValid() {
        // Only revenueAccount and accountTo are checked; revenueDebitAccount comes from the cafe
        // setup.
        if (revenueAccount == null) {
            throw DisplayableException.error(RestoServerErrors.PaymentTypeRevenueAccountIsNull);
        }

        if (accountTo == null) {
            throw DisplayableException.error(RestoServerErrors.PaymentTypeAccountToIsNull);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only if the base class agrees and all three accounts match; hashCode mixes the
        // same fields, so equal processors hash alike.
        return super.equals(obj)
                && obj instanceof IncomingReturnedInvoiceProcessor
                && Objects.equals(this.getRevenueAccount(), ((IncomingReturnedInvoiceProcessor) obj).getRevenueAccount())
                && Objects.equals(this.getRevenueDebitAccount(), ((IncomingReturnedInvoiceProcessor) obj).getRevenueDebitAccount())
                && Objects.equals(this.getAccountTo(), ((IncomingReturnedInvoiceProcessor) obj).getAccountTo());
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                super.hashCode(),
                getRevenueAccount(),
                getRevenueDebitAccount(),
                getAccountTo());
    }

    @NotNull
    public Account getRevenueAccount() {
        return revenueAccount;
    }

    @NotNull
    public Account getRevenueDebitAccount() {
        return revenueDebitAccount;
    }

    @NotNull
    public Account getAccountTo() {
        return accountTo;
    }
}
