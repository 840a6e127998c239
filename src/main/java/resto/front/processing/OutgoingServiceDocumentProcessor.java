/*
 * Turns item sale events into "outgoing service" documents. getHeader puts each event under a
 * header, and equal headers share one document. createNewDocumentSpecific builds a document from
 * that header. Sale quantities are first summed into an ItemStub by updateItemStub, then become a
 * document line through createNewItem or are added to a matching line through updateItem. The
 * shared INSTANCE has no conception, while the public constructor binds one that getConception
 * reports; NDS percent and NDS sums pass from the event through the stub into each line.
 */
package resto.front.processing;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.documents.DocumentType;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.AbstractOutgoingDocument;
import resto.back.store.DocumentHelper;
import resto.back.store.ProductKey;
import resto.back.store.StoreUtil;
import resto.back.store.dao.LoadedProductsDao;
import resto.back.store.services.OutgoingService;
import resto.back.store.services.OutgoingServiceItem;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.front.ServiceFee;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentType;
import resto.front.payment.WriteoffPaymentType;
import resto.utils.DateUtils;

/**
 * Генерация документов "расход(услуги)" по событиям продажи
 */
public class OutgoingServiceDocumentProcessor extends AbstractDocumentProcessor<OutgoingServiceHeader, ItemSaleEvent, OutgoingServiceItem, OutgoingService> {

    /**
     * Shared processor with a null conception, built through the protected constructor.
     */
    public static final OutgoingServiceDocumentProcessor INSTANCE = new OutgoingServiceDocumentProcessor();

    @Nullable
    private Conception conception;

    /**
     * Для создания {@link #INSTANCE} и наследников.
     */
    protected OutgoingServiceDocumentProcessor() {
    }

    /**
     * Binds a conception that getConception returns; passing null behaves like INSTANCE.
     */
    public OutgoingServiceDocumentProcessor(@Nullable Conception conception) {
        this.conception = conception;
    }

    /**
     * Copies the header fields onto a fresh document with a new id. The revenue debit account is
     * derived from the document's own type and the header's supplier. For headers built by
     * getHeader, fields such as supplier, docNumber and comment are never filled and reach the
     * document as null.
     */
    @NotNull
    @Override
    protected OutgoingService createNewDocumentSpecific(OutgoingServiceHeader key) {
        OutgoingService result = new OutgoingService();
        result.setId(Guid.next());
        result.setSessionId(key.getSessionId());

        result.setDateIncoming(DateUtils.toDate(key.getDateIncoming()));
        result.setContractDate(key.getContractDate());
        result.setRevenueAccount(key.getDefaultAccount());
        result.setRevenueDebitAccount(DocumentHelper.getRevenueDebitAccountFor(result.getType(), key.getSupplier()));
        result.setSupplier(key.getSupplier());
        result.setDocNumber(key.getDocNumber());
        result.setDueDate(key.getDueDate());
        result.setEmployeePassToAccount(key.getEmployeePassToAccount());
        result.setIncomingDate(key.getIncomingDate());
        result.setIncomingDocumentNumber(key.getIncomingDocumentNumber());
        result.setComment(key.getComment());
        result.setConception(key.getConception());
        result.setOrderId(key.getOrderId());
        result.setDepartment(key.getDepartment());
        return result;
    }

    @Override
    public OutgoingServiceHeader getHeader(ItemSaleEvent event) {
        // The product's service fee is looked up only to serve as a fallback revenue account
        // below.
        ServiceFee serviceFee = RestoServiceLocator.get(LoadedProductsDao.class).getServiceFee(event.getProduct());
        Account revenueAccount = getRevenueAccount(event.getWriteoffPaymentType(), event.getPaymentSystemAccount(), serviceFee);
        return new OutgoingServiceHeader(SessionWriteoffHelper.calculateDateIncoming(event, getDocumentType()), event.getConception(),
                event.getSessionId(), revenueAccount, event.getDate(), event.getOrderId(), event.getDepartment());
    }

    /**
     * Picks the revenue account by fixed priority: an explicit payment system account, then the
     * non-cash type's revenue account, then the write-off type's account, then the service fee's
     * account, and last the default revenue account. For example, a non-cash payment with no
     * payment system account and a service fee yields the non-cash type's account, not the fee's.
     * A null result is possible when the chosen source holds null; the header constructor then
     * falls back to the cash registers account.
     */
    @Nullable
    private static Account getRevenueAccount(PaymentType type, Account paymentSystemAccount, ServiceFee serviceFee) {
        if (paymentSystemAccount != null) {
            return paymentSystemAccount;
        }
        if (type instanceof NonCashPaymentType) {
            return ((NonCashPaymentType) type).getRevenueAccount();
        }
        if (type instanceof WriteoffPaymentType) {
            return ((WriteoffPaymentType) type).getAccount();
        }
        if (serviceFee != null) {
            return serviceFee.getAccount();
        }
        return AbstractOutgoingDocument.getDefaultRevenueAccount();
    }

    /**
     * Builds one line from a summed stub. The line is numbered one past the current item count and
     * priced at the product's sale price for the document's department. The main unit is passed
     * for both unit arguments.
     */
    @Override
    public OutgoingServiceItem createNewItem(OutgoingService document, ItemStub quantity) {
        BigDecimal price = quantity.getProduct().getSalePrice(document.getDepartment());

        OutgoingServiceItem item = new OutgoingServiceItem(
                document.getItems().size() + 1,
                quantity.getProduct(),
                price,
                quantity.getAmount(),
                quantity.getSum(),
                quantity.getProduct().getMainUnit(),
                quantity.getProduct().getMainUnit(),
                document,
                null);
        
        item.setId(Guid.next());
        item.setActualUnitWeight(quantity.getProduct().getUnitWeight());
        item.setCode(quantity.getProduct().getCode());
        item.setProduct(quantity.getProduct());

        item.setDiscountSum(quantity.getDiscountSum());
        item.setNdsPercent(quantity.getNdsPercent());
        item.setSplitVat(quantity.isSplitVat());

        // Сумма без НДС - сумма со скидкой за вычетом накопленного НДС
        item.setSumWithoutNds(item.getSumAfterDiscount().subtract(quantity.getNdsSum()));

        // Prices are recomputed only after the sum, discount and sum without NDS are set, so they
        // follow the final values.
        item.recomputeAndUpdatePriceWithSum();
        item.recomputeAndUpdatePriceWithoutNds();

        // The line joins the document only here, and the number given to the next line depends on
        // this growth of the item count.
        document.addItem(item);

        return item;
    }

    /**
     * Merges a further stub into an existing line by adding sum, discount sum and amount. For
     * example, a line with sum 100 and amount 2 plus a stub with sum 50 and amount 1 becomes sum
     * 150 and amount 3 before prices are recomputed.
     */
    @Override
    public void updateItem(OutgoingServiceItem item, ItemStub quantity) {
        item.setSum(item.getSum().add(quantity.getSum()));
        item.setDiscountSum(item.getDiscountSum().add(quantity.getDiscountSum()));
        item.setAmount(item.getAmount().add(quantity.getAmount()));
        item.recomputeAndUpdatePriceWithSum();
        // The line keeps its own NDS percent; the stub's percent only goes into the check, while
        // the split-VAT flag takes the latest stub's value.
        assertNdsPercentIsSame(item, quantity);
        item.setSplitVat(quantity.isSplitVat());

        // Пересчитывает с учетом нового значения суммы с учетом скидки.
        item.setSumWithoutNds(StoreUtil.getSumWithoutNds(item.getSumAfterDiscount(), item.getNdsPercent()));
        // Unlike createNewItem, which subtracts the summed NDS amount, the merged line's sum
        // without NDS is derived from its percent.
        item.recomputeAndUpdatePriceWithoutNds();
    }

    /**
     * Adds one sale event to the stub for its product key. Product, size and amount factor are
     * overwritten each time, while sums, amounts and NDS sums are added, so those stub values must
     * not be null before the first call.
     */
    @Override
    public void updateItemStub(@NotNull ProductKey productKey, @NotNull ItemStub stub, @NotNull ItemSaleEvent event) {
        stub.setProduct(productKey.getProduct());
        stub.setProductSize(productKey.getProductSize());
        stub.setAmountFactor(productKey.getAmountFactor());

        stub.setNdsPercentIfSupported(event.getNdsPercent(), this);
        stub.setSplitVat(event.isSplitVat());
        stub.setSum(stub.getSum().add(event.getDishSum()));

        BigDecimal sumMinusDishDiscount = event.getDishSum().subtract(event.getDishDiscountSum());
        stub.setDiscountSum(stub.getDiscountSum().add(sumMinusDishDiscount));
        stub.setAmount(stub.getAmount().add(event.getDishAmount()));

        stub.setNdsSum(stub.getNdsSum().add(event.getNdsSum()));
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.OUTGOING_SERVICE;
    }

    /**
     * Null for INSTANCE and for processors built with a null conception.
     */
    @Nullable
    @Override
    public Conception getConception() {
        return conception;
    }

    @Override
    public boolean isNdsSupported() {
        return true;
    }
}
