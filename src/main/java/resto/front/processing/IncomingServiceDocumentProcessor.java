/*
 * Turns item sale events for services into automatic incoming service documents. getHeader finds
 * the revenue account through the service fee of the event's product and requires the event to
 * carry a department. updateItemStub adds the event's sum and amount into a stub per product key.
 * createNewItem and updateItem then write these into numbered lines, negating sums but not amounts
 * and keeping the sum without NDS equal to the sum. A shared INSTANCE exists because the processor
 * has no state of its own.
 */
package resto.front.processing;

import java.math.BigDecimal;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.documents.DocumentType;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.ProductKey;
import resto.back.store.dao.LoadedProductsDao;
import resto.back.store.services.IncomingService;
import resto.back.store.services.IncomingServiceItem;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.ServiceFee;
import resto.utils.DateUtils;

@DataClass
public class IncomingServiceDocumentProcessor extends AbstractDocumentProcessor<IncomingServiceHeader, ItemSaleEvent, IncomingServiceItem, IncomingService> {

    public static final IncomingServiceDocumentProcessor INSTANCE = new IncomingServiceDocumentProcessor();

    @Override
    public IncomingServiceHeader getHeader(ItemSaleEvent itemSaleEvent) {
        // A product with no service fee cannot be processed: the RestoException names the product.
        ServiceFee serviceFee = RestoServiceLocator.get(LoadedProductsDao.class).getServiceFee(itemSaleEvent.getProduct());
        if (serviceFee == null) {
            throw RestoException.format("Cannot find ServiceFee for service %s", itemSaleEvent.getProduct());
        }
        Account revenueAccount = serviceFee.getAccount();
        return new IncomingServiceHeader(SessionWriteoffHelper.calculateDateIncoming(itemSaleEvent, getDocumentType()),
                itemSaleEvent.getConception(),
                itemSaleEvent.getSessionId(),
                revenueAccount,
                Objects.requireNonNull(
                        itemSaleEvent.getDepartment(),
                        () -> String.format("Field department is null %s", itemSaleEvent)
                )
        );
    }

    @Override
    protected @NotNull IncomingService createNewDocumentSpecific(IncomingServiceHeader header) {
        // Each document gets a new Guid and an empty number; credit goes to the header's revenue
        // account, and the other account is the cafe's revenue incoming account.
        IncomingService result = new IncomingService(
                Guid.next(),
                "",
                DateUtils.toDate(header.getDateIncoming()),
                null,
                header.getDepartment(),
                header.getRevenueAccount(),
                CafeSetup.getCafe().getAccounts().getRevenueIncoming()
        );

        result.setAutomatic(true);
        return result;
    }

    @Override
    public IncomingServiceItem createNewItem(IncomingService document, ItemStub itemStub) {
        // The line number is the current item count plus one, so the first line is 1; this holds
        // because each new item is added to the document before the next is created. The amount is
        // taken as is while the sum is negated.
        IncomingServiceItem item = new IncomingServiceItem(
                document.getItems().size() + 1,
                itemStub.getProduct(),
                BigDecimal.ZERO,
                itemStub.getAmount(),
                itemStub.getSum().negate(),
                itemStub.getProduct().getMainUnit(),
                itemStub.getProduct().getMainUnit(),
                document,
                null
        );
        item.setId(Guid.next());
        item.setActualUnitWeight(itemStub.getProduct().getUnitWeight());
        item.setCode(itemStub.getProduct().getCode());
        item.setSplitVat(itemStub.isSplitVat());
        item.recomputeAndUpdatePriceWithSum();

        // The sum without NDS is set equal to the full sum before the price without NDS is
        // recomputed.
        item.setSumWithoutNds(item.getSum());
        item.recomputeAndUpdatePriceWithoutNds();
        document.addItem(item);

        return item;
    }

    @Override
    public void updateItem(IncomingServiceItem item, ItemStub itemStub) {
        item.setSum(item.getSum().add(itemStub.getSum().negate()));
        // Unlike the sum, the amount is added without negation, matching createNewItem.
        item.setAmount(item.getAmount().add(itemStub.getAmount()));
        item.setSplitVat(itemStub.isSplitVat());

        item.setSumWithoutNds(item.getSumWithoutNds().add(itemStub.getSum().negate()));

        item.recomputeAndUpdatePriceWithSum();

        // After the price update, the sum without NDS is set equal to the sum again, so the line
        // keeps the state createNewItem leaves.
        item.setSumWithoutNds(item.getSum());
        item.recomputeAndUpdatePriceWithoutNds();
    }

    @Override
    public void updateItemStub(@NotNull ProductKey key, @NotNull ItemStub stub, @NotNull ItemSaleEvent itemSaleEvent) {
        stub.setProduct(key.getProduct());
        // The NDS percent here comes from the grouping key, not from the event.
        stub.setNdsPercentIfSupported(key.getNdsPercent(), this);
        stub.setSplitVat(itemSaleEvent.isSplitVat());

        stub.setSum(stub.getSum().add(itemSaleEvent.getDishSum()));
        stub.setAmount(stub.getAmount().add(itemSaleEvent.getDishAmount()));
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.INCOMING_SERVICE;
    }

    @Override
    public boolean isNdsSupported() {
        return true;
    }
}
