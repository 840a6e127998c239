/*
 * Handles documents whose items may carry a product size as they move between chain and RMS. A
 * document counts as sized only when its first item is a ProductSizeDocumentItem, and the whole
 * item collection is then cast to TItem without checking the other items. On export such a
 * document is rejected if any item has a size, with a localized error for the user and an English
 * text listing the same items; on import every item's amount factor is reset to one. Documents
 * with no items, or whose items are of another type, replicate unchanged.
 */
package resto.front.processing.compatibility;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.documents.AbstractDocument;
import resto.back.store.ProductSizeDocumentItem;
import resto.chain.corporation.DepartmentEntity;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.DateUtils;

public class ProductSizeDocumentItemCompatibilityProcessor<TItem extends ProductSizeDocumentItem> extends AbstractDataProcessor<AbstractDocument> {
    public static final String CHANGE_ID = "AssemblyWriteoffProductSizeDocumentItemFilter";

    public static final int MAX_SHOWN_ITEMS = 10;

    public ProductSizeDocumentItemCompatibilityProcessor() {
        super(AbstractDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull AbstractDocument entity, ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)) {
            Collection<?> itemsUntyped = entity.getItems();
            Iterator<?> iterator = itemsUntyped.iterator();
            // The first item decides the type for the whole document, and an empty collection
            // fails hasNext and replicates as it is.
            if (iterator.hasNext() && iterator.next() instanceof ProductSizeDocumentItem) {
                @SuppressWarnings("unchecked")
                Collection<TItem> items = (Collection<TItem>) itemsUntyped;
                // Only items with a size are kept, and at most ten are listed using the assembly
                // chart processor's MAX_SHOWN_ITEMS; the same list feeds both messages.
                List<TItem> notSupportedItems = items
                        .stream()
                        .filter(i -> i.getProductSize() != null)
                        .limit(AssemblyChartProductSizeCompatibilityProcessor.MAX_SHOWN_ITEMS)
                        .collect(Collectors.toList());
                // Each line reads "item number) product name(product number)(size short name)
                // amount", and the joining prefix puts a newline before the first line so the list
                // starts below the message text.
                String notSupportedItemsLocalized = notSupportedItems
                        .stream()
                        .map(i -> MessageFormat.format("{0}) {1}({2})({3}) {4}",
                                i.getNum(),
                                i.getProduct().getName(),
                                i.getProduct().getNum(),
                                Objects.requireNonNull(i.getProductSize()).getShortName(),
                                i.getAmount()
                        ))
                        .collect(Collectors.joining("\n", "\n", ""));
                // This text uses the objects' own toString values and is passed to the exception's
                // format call rather than to the localized body.
                String notSupportedItemsNotLocalized = notSupportedItems
                        .stream()
                        .map(i -> String.format("%d) %s (%s), amount %s",
                                i.getNum(),
                                i.getProduct(),
                                i.getProductSize(),
                                i.getAmount()
                        ))
                        .collect(Collectors.joining("\n", "\n", ""));

                // A single sized item is enough to stop the whole document, and the department
                // lookup throws NullPointerException if the target has no RMS department.
                if (!notSupportedItems.isEmpty()) {
                    @NotNull DepartmentEntity department = Objects.requireNonNull(replicationContext.getSourceTargetPair().getTarget().getRmsDepartment());
                    throw DisplayableException.message(RestoServerErrors.Replication_cant_send_WriteoffProductSize_title, LocalizationUtil.getEnumName(entity.getType()))
                            .messageBody(LocalizationUtil.getMessage(RestoServerErrors.Replication_cant_send_WriteoffProductSize_text,
                                    LocalizationUtil.getEnumName(entity.getType()),
                                    entity.getDocumentNumber(),
                                    DateUtils.DATE_FORMAT.format(entity.getDateIncoming()),
                                    department.getName(),
                                    department.getDepartmentId(),
                                    notSupportedItemsLocalized
                            ))
                            .format(
                                    "%s contains dishes with sizes. Documents of this type with sizes are not supported by RMS of old version. " +
                                            "Document: %s, items with sizes: %s",
                                    entity.getClass().getSimpleName(),
                                    entity,
                                    notSupportedItemsNotLocalized
                            );
                } else {
                    return EntityReplicationAction.REPLICATE;
                }
            } else {
                return EntityReplicationAction.REPLICATE;
            }
        } else if (isImportingOnChain(replicationContext)) {
            Collection<?> itemsUntyped = entity.getItems();
            Iterator<?> iterator = itemsUntyped.iterator();
            if (iterator.hasNext() && iterator.next() instanceof ProductSizeDocumentItem) {
                @SuppressWarnings("unchecked")
                Collection<TItem> items = (Collection<TItem>) itemsUntyped;

                // Every item gets an amount factor of 1 on import, whatever its size or current
                // factor.
                items.forEach(i -> i.setAmountFactor(BigDecimal.ONE));
                return EntityReplicationAction.REPLICATE;
            } else {
                return EntityReplicationAction.REPLICATE;
            }
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
