/*
 * Builds incoming invoices for goods bought at the front out of item sale events, and keeps one
 * payment transaction per invoice in step with the item sums. updateItemStub adds each event's
 * amounts and sums into a stub. createNewItem or updateItem then turns that stub into an invoice
 * item, negating the stub sum. Each item change is then passed to makePayment, which grows,
 * shrinks, creates or deletes the single cash-register/supplier payment transaction by the same
 * amount. A single shared instance is exposed through INSTANCE.
 */
package resto.front.processing;

import com.google.common.collect.Iterables;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentType;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.DocumentHelper;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.ProductKey;
import resto.chain.corporation.DepartmentEntity;
import resto.front.CafeSetup;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

public class BuyAtFrontIncomingInvoiceProcessor extends AbstractDocumentProcessor<IncomingInvoiceHeader,
        ItemSaleEvent, IncomingInvoiceItem, IncomingInvoice> {

    public static final BuyAtFrontIncomingInvoiceProcessor INSTANCE = new BuyAtFrontIncomingInvoiceProcessor();

    @Override
    protected @NotNull
    IncomingInvoice createNewDocumentSpecific(IncomingInvoiceHeader header) {

        IncomingInvoice invoiceFront = new IncomingInvoice(DateUtils.toDate(header.getDateIncoming()), header.getSupplier(),
                "", header.getStore());
        // The flag marks the invoice as bought at the front.
        invoiceFront.setBoughtAtFront(true);

        return invoiceFront;
    }

    @Override
    public IncomingInvoiceHeader getHeader(ItemSaleEvent itemSaleEvent) {
        // TODO: правильно ли здесь задавать дату прихода?
        ZonedDateTime dateIncoming = SessionWriteoffHelper.calculateDateIncoming(itemSaleEvent, getDocumentType());
        return new IncomingInvoiceHeader(dateIncoming, itemSaleEvent.getSessionId(),
                itemSaleEvent.getIncomeSupplier(), itemSaleEvent.getOrRetrieveStore());
    }

    @Override
    public IncomingInvoiceItem createNewItem(IncomingInvoice document, ItemStub stub) {

        // The item sum is the negated stub sum, so a stub sum of -150 gives an item sum of 150.
        IncomingInvoiceItem newIncomingItem = document.addItem(stub.getProduct(), stub.getStore(),
                stub.getAmount(), stub.getSum().negate());

        // The sum without NDS is the discounted item sum minus the NDS the sale events reported.
        newIncomingItem.setSumWithoutNds(
                newIncomingItem.getSumAfterDiscount().subtract(stub.getNdsSum().negate()));
        newIncomingItem.setNdsPercent(stub.getNdsPercent());
        newIncomingItem.setActualAmount(newIncomingItem.getAmount());

        // These recomputations read the sums and amount set above, so they must stay after those
        // setters.
        newIncomingItem.recomputeAndUpdatePriceWithSum();
        newIncomingItem.recomputeAndUpdatePriceWithoutNds();
        newIncomingItem.recomputeAndUpdateNdsSum();

        // makePayment negates the stub sum again, so the payment moves by exactly the item sum
        // just added.
        makePayment(newIncomingItem, stub.getSum());

        return newIncomingItem;
    }

    @Override
    public void updateItem(IncomingInvoiceItem item, ItemStub stub) {
        // Only the stub's increment is added, with the same sign flip as in createNewItem.
        item.setSum(item.getSum().add(stub.getSum().negate()));
        item.setDiscountSum(item.getDiscountSum().add(stub.getDiscountSum()));
        item.setAmount(item.getAmount().add(stub.getAmount()));
        item.setActualAmount(item.getAmount());
        assertNdsPercentIsSame(item, stub);

        item.recomputeAndUpdatePriceWithSum();
        item.recomputeAndUpdatePriceWithoutNds();
        item.recomputeAndUpdateNdsSum();

        // The payment is adjusted by this increment, not by the item total, because makePayment
        // adds onto the existing transaction sum.
        makePayment(item, stub.getSum());
    }

    @Override
    public void updateItemStub(@NotNull ProductKey productKey, @NotNull ItemStub stub, @NotNull ItemSaleEvent itemSaleEvent) {

        stub.setStore(itemSaleEvent.getOrRetrieveStore());
        stub.setProduct(productKey.getProduct());
        stub.setProductSize(productKey.getProductSize());
        stub.setAmountFactor(productKey.getAmountFactor());

        // The percent is stored only when the processor supports NDS, which this one does.
        stub.setNdsPercentIfSupported(itemSaleEvent.getNdsPercent(), this);
        stub.setAmount(stub.getAmount().add(itemSaleEvent.getDishAmount()));
        stub.setSum(stub.getSum().add(itemSaleEvent.getDishSum()));
        // The stub's discount field accumulates the dish sum after discount: a dish sum of 100
        // with a discount of 10 adds 90.
        BigDecimal sumMinusDishDiscount = itemSaleEvent.getDishSum().subtract(itemSaleEvent.getDishDiscountSum());
        stub.setDiscountSum(stub.getDiscountSum().add(sumMinusDishDiscount));
        stub.setNdsSum(stub.getNdsSum().add(itemSaleEvent.getNdsSum()));
    }

    @Nullable
    private AccountingTransaction makePayment(IncomingInvoiceItem item, BigDecimal itemSum) {

        IncomingInvoice document = item.getInvoice();

        // An invoice may carry at most one payment transaction; this processor maintains it item
        // by item.
        Iterable<AccountingTransaction> docPaymentTransactions = DocumentHelper.getAllPaymentTransactions(document);
        AccountingTransaction foundTransaction;
        try {
            // With a default of null, an empty result gives null, while more than one transaction
            // throws IllegalArgumentException, which is wrapped below.
            foundTransaction = Iterables.getOnlyElement(docPaymentTransactions, null);
        } catch (IllegalArgumentException e) {
            throw RestoException.wrap(e).format(
                    "Several payment transactions found for invoice item, whereas only one is expected. Invoice/item: %s %s, transactions: %s",
                    document, item, docPaymentTransactions);
        }

        // В бухгалтерских проводках сумма может быть только положительной, левая и правая часть баланса уменьшаются.
        BigDecimal sumToPay = itemSum.negate();
        // Example: an existing sum of 300 and an itemSum of -100 give sumToPay 100 and a new total
        // of 400.
        BigDecimal transactionSum = (foundTransaction == null) ? sumToPay : foundTransaction.getSum().add(sumToPay);

        // A total that drops to zero removes the transaction altogether, so a fully reversed
        // invoice is left with no payment.
        if (DecimalUtils.isNullOrZero(transactionSum)) {
            if (foundTransaction != null) {
                foundTransaction.delete();
            }
            return null;
        } else if (DecimalUtils.isNotNullAndNegative(transactionSum)) {
            throw RestoException.format(
                    "Payment transaction sum cannot be negative: transactionSum = %s, sumToPay = %s. Invoice/item: %s %s",
                    transactionSum, sumToPay, document, item);
        }

        // An existing transaction is only resized; its accounts, date and department stay as first
        // created.
        if (foundTransaction != null) {
            foundTransaction.setSum(transactionSum);
            return foundTransaction;
        }

        final Account suppliersAccount = CafeSetup.getCafe().getAccounts().getSuppliersAccount();
        final Account cashRegistersAccount = CafeSetup.getCafe().getAccounts().getCashRegistersAccount();

        // The payment goes between the cash register account and the supplier account tied to the
        // invoice supplier, on the invoice's incoming date.
        TransactionSettings settings = new TransactionSettings(document.getDateIncoming(), TransactionType.INVOICE_PAYMENT,
                new AccountingTransactionPart(cashRegistersAccount),
                new AccountingTransactionPart(suppliersAccount, document.getSupplier()), transactionSum);

        final Collection<DepartmentEntity> departments = document.getDepartments();
        // A department is set only when the invoice spans exactly one; otherwise the transaction
        // has none.
        if (departments.size() == 1) {
            settings.department(departments.iterator().next());
        }

        AccountingTransaction transaction = new AccountingTransaction(settings, document);
        // The new transaction is saved at once, so the next makePayment call finds it among the
        // document's payment transactions.
        transaction.save();

        return transaction;
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.INCOMING_INVOICE;
    }

    @Override
    public boolean isNdsSupported() {
        return true;
    }
}
