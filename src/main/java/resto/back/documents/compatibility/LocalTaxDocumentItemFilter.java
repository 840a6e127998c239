/*
 * Refuses to send outgoing sales documents and returned invoices to an RMS when any item carries
 * local tax information. The check runs only while exporting on the chain. Other document kinds
 * and other replication directions always replicate without further checks. The refusal is not a
 * NOT_REPLICATE result. Instead, a DisplayableException is thrown, with a localized title and body
 * for the user and a plain formatted text. Both texts list the offending items, sorted by number
 * and capped at MAX_SHOWN_ITEMS.
 */
package resto.back.documents.compatibility;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.documents.DocumentItem;
import resto.back.store.AbstractOutgoingDocument;
import resto.back.store.IncomingReturnedInvoice;
import resto.back.store.ProductSizeDocumentItem;
import resto.back.store.SalesDocument;
import resto.back.store.WithLocalTaxInfo;
import resto.back.store.WithProduct;
import resto.brand.out.BrandInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.DateUtils;

/**
 * Запрещает репликацию в RMS расходных накладных и возвратных накладных, в позициях которых указан локальный налог
 *
 * @param <TItem> класс позиции документа
 */
public class LocalTaxDocumentItemFilter<TItem extends WithLocalTaxInfo & ProductSizeDocumentItem> extends AbstractDataProcessor<AbstractOutgoingDocument>
{
    /**
     * Caps how many offending items are listed in the error texts. With 120 tax-bearing items,
     * only the first 50 after sorting appear, and the total count is not shown.
     */
    public static final int MAX_SHOWN_ITEMS = 50;

    public LocalTaxDocumentItemFilter()
    {
        super(AbstractOutgoingDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull AbstractOutgoingDocument doc,
                                                          @NotNull ReplicationContext replicationContext)
    {
        // Only SalesDocument and IncomingReturnedInvoice are checked, and only when exporting on
        // the chain. Everything else returns REPLICATE directly and never reaches the base class.
        if (!isExportingOnChain(replicationContext) || !(doc instanceof SalesDocument || doc instanceof IncomingReturnedInvoice))
        {
            return EntityReplicationAction.REPLICATE;
        }
        // This conversion is unchecked: the items are used as TItem, so each must implement
        // WithLocalTaxInfo and ProductSizeDocumentItem for the calls below to work.
        Collection<TItem> items = doc.getItems();
        // Sorting happens before limit, so the listed subset follows NUM_COMPARATOR order and not
        // the collection's iteration order.
        List<TItem> notSupportedItems = items.stream().filter(WithLocalTaxInfo::hasAnyNotNullInfo)
                .sorted(DocumentItem.NUM_COMPARATOR)
                .limit(MAX_SHOWN_ITEMS)
                .collect(Collectors.toList());
        if (!notSupportedItems.isEmpty())
        {
            // Each line reads "num) name(productNum)" plus "(sizeShortName)" when a size is set.
            // For example, item 3, product "Milk" with number "00012" and size "L" gives "3)
            // Milk(00012)(L)". The "\n" prefix starts the list on its own line.
            String notSupportedItemsLocalized = notSupportedItems.stream()
                    .map(i -> MessageFormat.format("{0}) {1}({2}){3}",
                            i.getNum(),
                            i.getProduct().getName(),
                            i.getProduct().getNum(),
                            i.getProductSize() != null ? String.format("(%s)", i.getProductSize().getShortName()) : ""))
                    .collect(Collectors.joining("\n", "\n", ""));
            // This second list uses the product's and size's toString. The %d format needs getNum
            // to return an integral value, or String.format throws.
            String notSupportedItemsNotLocalized = notSupportedItems.stream()
                    .map(i -> String.format("%d) %s%s",
                            i.getNum(),
                            i.getProduct(),
                            i.getProductSize() != null ? String.format("(%s)", i.getProductSize()) : ""))
                    .collect(Collectors.joining("\n", "\n", ""));
            // The target must have an RMS department; requireNonNull throws NullPointerException
            // before any message is built if it has none.
            DepartmentEntity department = Objects.requireNonNull(replicationContext.getSourceTargetPair().getTarget().getRmsDepartment());
            // Throwing here aborts replication of this document. The title names the RMS brand and
            // the localized document type. The body adds the document number, incoming date,
            // department name and id, and the item list. The format text carries the unlocalized
            // details.
            throw DisplayableException.message(RestoServerErrors.Replication_cant_send_DocumentWithLocalTaxInfo_title, BrandInfo.RMS, LocalizationUtil.getEnumName(doc.getType()))
                    .messageBody(LocalizationUtil.getMessage(RestoServerErrors.Replication_cant_send_DocumentWithLocalTaxInfo_text,
                            LocalizationUtil.getEnumName(doc.getType()),
                            doc.getDocumentNumber(),
                            DateUtils.DATE_FORMAT.format(doc.getDateIncoming()),
                            BrandInfo.RMS,
                            department.getName(),
                            department.getDepartmentId(),
                            notSupportedItemsLocalized))
                    .format("%s contains local taxes. Documents of this type with local taxes are not supported by RMS of old version. Document: %s, items with local taxes: %s",
                            doc.getClass().getSimpleName(), doc, notSupportedItemsNotLocalized);
        }
        // This point is reached only when no item has any non-null local tax info.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId()
    {
        return "LocalTaxDocumentItemFilter";
    }
}
