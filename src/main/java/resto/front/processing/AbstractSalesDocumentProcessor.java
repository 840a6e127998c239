/*
 * Builds sales documents from aggregated item stubs. createNewDocumentSpecific opens a document
 * for a grouping header and fills in its store and accounts. createNewItem adds a stub as a new
 * line, and updateItem merges a further stub into an existing line. Subclasses supply only the
 * bare document instance through createNewSalesDocument.
 */
package resto.front.processing;

import org.jetbrains.annotations.NotNull;

import resto.back.store.AbstractAssemblyWriteoffOutgoingItem;
import resto.back.store.AbstractSalesDocument;
import resto.db.DataClass;

/**
 * Абстрактный {@link DocumentProcessor} для обработки продаж
 *
 * @param <TDoc>      Тип документа, который формируется при помощи этого процессора
 * @param <TItem>     Тип позиции документа, который формируется при помощи этого процессора
 * @param <THeader>   Тип ключа группировки, при помощи которого сумма проданных позиций разбивается на документы
 */
@DataClass
public abstract class AbstractSalesDocumentProcessor<
        TDoc extends AbstractSalesDocument<TItem, THeader>,
        TItem extends AbstractAssemblyWriteoffOutgoingItem<TDoc>,
        THeader extends BaseSalesDocumentHeader>
        extends AbstractSalesProcessor<THeader, TItem, TDoc> {

    @Override
    public TItem createNewItem(TDoc doc, ItemStub stub) {
        final TItem item = doc.addItem(stub.getProduct(), stub.getProductSize(), stub.getAmountFactor(),
            stub.getStore(), stub.getAmount(), stub.getSum(), stub.getDiscountSum());
        // The sum without VAT is the after-discount sum minus the stub's accumulated VAT;
        // after-discount 110 with VAT 10 gives 100. The VAT sum is then recomputed from the
        // percent.
        item.setSumWithoutNds(item.getSumAfterDiscount().subtract(stub.getNdsSum()));
        item.setNdsPercent(stub.getNdsPercent());
        item.recomputeAndUpdateNdsSum();
        return item;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    @Override
    public TDoc createNewDocumentSpecific(THeader key) {
        final TDoc doc = createNewSalesDocument(key);
        doc.setDefaultStore(key.getStore());
        // A header account wins. A null header account falls back to this processor's account,
        // which itself falls back to the default (see getRevenueAccount and getAccountTo).
        doc.setRevenueAccount(key.getAccount() == null ? getRevenueAccount() : key.getAccount());
        doc.setAccountTo(key.getAccountTo() == null ? getAccountTo() : key.getAccountTo());
        return doc;
    }

    @NotNull
    protected abstract TDoc createNewSalesDocument(THeader key);

    /**
     * Обновление item-а в случае, когда item уже есть
     */
    @Override
    public void updateItem(TItem item, ItemStub stub) {
        item.setSum(item.getSum().add(stub.getSum()));
        item.setDiscountSum(item.getDiscountSum().add(stub.getDiscountSum()));
        item.setAmount(item.getAmount().add(stub.getAmount()));
        // The VAT percent check runs after sum, discount and amount are added. Price, VAT sum and
        // price without VAT are then recomputed from the new totals.
        assertNdsPercentIsSame(item, stub);
        item.recomputeAndUpdatePriceWithSum();
        item.recomputeAndUpdateNdsSum();
        item.recomputeAndUpdatePriceWithoutNds();
    }
}
