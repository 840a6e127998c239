/*
 * Finds the incoming invoice linked to a returned invoice. On export it uses a Hibernate lookup;
 * on import it looks first among invoices updated in the current load, then in the entity manager.
 * When the returned invoice affects store cost, it overwrites each item's incomePrice from the
 * matching incoming item. updateIncomePrices matches items by product id and uses getComparator to
 * pick one incoming item when several share a product. The entity is replicated on every path that
 * does not throw.
 */
package resto.back.store.compatibility;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.store.AbstractInvoiceItem;
import resto.back.store.AbstractProductDocumentItem;
import resto.back.store.CurrentlyUpdatedInvoiceAccessor;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.ReturnedInvoice;
import resto.back.store.ReturnedInvoiceItem;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateUtil;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

/**
 * Для возвратных накладных с isStoreCostAffected пересчитывает ReturnedInvoiceItem.incomePrice
 * по позициям связанной приходной накладной: при выгрузке на чейн - по цене с НДС,
 * при загрузке с чейна - по цене без НДС.
 */
@MultipleChangeIdUsage(usageCount = 2)
public class ReturnedInvoiceIncomePriceCompatibilityProcessor extends AbstractDataProcessor<ReturnedInvoice> {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * This change id is shared; the class annotation records a usage count of 2 for it.
     */
    public static final String CHANGE_ID = "ReturnedInvoiceIncomePriceProcessor";

    protected ReturnedInvoiceIncomePriceCompatibilityProcessor() {
        super(ReturnedInvoice.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ReturnedInvoice returnedInvoice,
                                                          ReplicationContext ctx) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        Guid incomingInvoiceId = returnedInvoice.getIncomingInvoiceId();
        IncomingInvoice incomingInvoice = null;
        // With no linked id, incomingInvoice stays null, and no price is touched or warning
        // logged.
        if (incomingInvoiceId != null) {
            CurrentlyUpdatedInvoiceAccessor invoiceAccessor =
                    RestoServiceLocator.get(CurrentlyUpdatedInvoiceAccessor.class);
            // If the context is neither exporting nor importing, incomingInvoice stays null while
            // the id is set, so the warning below is logged.
            if (isExporting(ctx)) {
                incomingInvoice = HibernateUtil.getById(IncomingInvoice.class, incomingInvoiceId);
            } else if (isImporting(ctx)) {
                // Сначала ищем среди накладных, обновляемых в текущей загрузке, затем в базе
                incomingInvoice = invoiceAccessor.tryGetIncomingInvoice(incomingInvoiceId) == null
                        ? em.get(IncomingInvoice.class, incomingInvoiceId)
                        : invoiceAccessor.tryGetIncomingInvoice(incomingInvoiceId);
            }
        }

        if (returnedInvoice.isStoreCostAffected() && incomingInvoice != null) {
            // Export to the chain writes prices with VAT (getPrice), and import from the chain
            // writes prices without VAT. Every other direction replicates the invoice unchanged.
            if (isExportingOnChain(ctx)) {
                updateIncomePrices(returnedInvoice, incomingInvoice, AbstractInvoiceItem::getPrice);
                return EntityReplicationAction.REPLICATE;
            } else if (isImportingOnChain(ctx)) {
                updateIncomePrices(returnedInvoice, incomingInvoice, AbstractInvoiceItem::getPriceWithoutNds);
                return EntityReplicationAction.REPLICATE;
            } else {
                return EntityReplicationAction.REPLICATE;
            }
        } else if (incomingInvoiceId != null && incomingInvoice == null) {
            LOG.warn.format("Cannot update ReturnedInvoiceItem.incomePrice because " +
                            "IncomingInvoice[%s] is in closed period or missing: %s",
                    incomingInvoiceId, returnedInvoice);
        }
        // Every path that does not throw ends in REPLICATE, so this processor only adjusts prices
        // and never filters.
        return EntityReplicationAction.REPLICATE;
    }

    /**
     * Заполняет incomePrice позиций возвратной накладной ценой соответствующей позиции приходной накладной;
     * цену с НДС или без выбирает переданная функция.
     */
    private static void updateIncomePrices(@NotNull ReturnedInvoice returnedInvoice,
                                           @NotNull IncomingInvoice incomingInvoice,
                                           @NotNull Function<IncomingInvoiceItem, BigDecimal> withOrWithoutVatFunc) {
        // Multimaps.index keeps every incoming item under its product id, so several items with
        // the same product all stay available for selection.
        Multimap<Guid, IncomingInvoiceItem> itemsByProductId = Multimaps.index(incomingInvoice.getItems(),
                i -> i.getProduct().getId());
        for (ReturnedInvoiceItem item : returnedInvoice.getItems()) {
            Collection<IncomingInvoiceItem> invoiceItems = itemsByProductId.get(item.getProduct().getId());
            // A returned item whose product is absent from the incoming invoice aborts processing
            // with RestoException. Items updated in earlier loop passes keep their new prices.
            if (invoiceItems.isEmpty()) {
                throw RestoException.format("ReturnedInvoice[%s] item num:%d contains product not from "
                                + "linked IncomingInvoice[%s], product:%s",
                        returnedInvoice, item.getNum(), incomingInvoice, item.getProduct());
            } else if (invoiceItems.size() == 1) {
                // With a single candidate, its price is used directly.
                item.setIncomePrice(withOrWithoutVatFunc.apply(invoiceItems.iterator().next()));
            } else {
                // Несколько позиций с тем же продуктом: берём первую по компаратору
                BigDecimal incomePrice = invoiceItems.stream()
                        .sorted(getComparator(item))
                        .findFirst()
                        .map(withOrWithoutVatFunc)
                        .get();
                item.setIncomePrice(incomePrice);
            }
        }
    }

    /**
     * Упорядочивает позиции приходной накладной: позиции с ценой, отличной от цены позиции возврата,
     * идут раньше совпадающих по цене; в остальных случаях - по номеру позиции.
     */
    public static Comparator<IncomingInvoiceItem> getComparator(@NotNull ReturnedInvoiceItem item) {
        return (v1, v2) -> {
            // Prices are compared with compareTo, so 100 and 100.00 count as equal.
            BigDecimal itemPrice = item.getPrice();
            BigDecimal priceV1 = v1.getPrice();
            BigDecimal priceV2 = v2.getPrice();
            if (priceV1.compareTo(itemPrice) == 0 && priceV2.compareTo(itemPrice) != 0) {
                return 1;
            }
            if (priceV1.compareTo(itemPrice) != 0 && priceV2.compareTo(itemPrice) == 0) {
                return -1;
            }
            // When both or neither incoming price equals the return price, the lower item number
            // comes first.
            return Comparator.comparingInt(AbstractProductDocumentItem::getNum).compare(v1, v2);
        };
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
