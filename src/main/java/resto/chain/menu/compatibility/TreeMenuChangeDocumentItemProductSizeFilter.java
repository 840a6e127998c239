/*
 * Guards chain export of tree-menu change documents against item prices tied to product sizes.
 * When exporting on the chain, processReplicatable does one of two things. If no sized item would
 * apply in the target department, it strips every sized item from the document and lets the
 * document replicate. Otherwise it refuses the export with a displayable error that lists those
 * items. Exports elsewhere pass through unchanged.
 */
package resto.chain.menu.compatibility;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.brand.out.BrandInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.chain.menu.TreeMenuChangeDocumentItem;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.DateUtils;

public class TreeMenuChangeDocumentItemProductSizeFilter extends AbstractDataProcessor<TreeMenuChangeDocument> {

    public static final String CHANGE_ID = "TreeMenuChangeDocumentItemProductSizeFilter";

    /**
     * Caps only how many offending items the error text lists; any number above zero still blocks
     * the export.
     */
    public static final int MAX_SHOWN_ITEMS = 50;

    public TreeMenuChangeDocumentItemProductSizeFilter() {
        super(TreeMenuChangeDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(
            final @NotNull TreeMenuChangeDocument entity,
            final ReplicationContext replicationContext
    ) {
        if (isExportingOnChain(replicationContext)) {
            // A chain export needs a target with an RMS department; without one requireNonNull
            // throws NullPointerException.
            DepartmentEntity department = Objects.requireNonNull(replicationContext.getSourceTargetPair().getTarget().getRmsDepartment());
            //перечисляем не более MAX_SHOWN_ITEMS позиций с размерами, которые нельзя отправить в подразделение
            String notSupportedItems = entity.getItems().stream()
                    .filter(i->i.getProductSize()!=null && i.getDepartments().contains(department) &&
                            (i.isIncluding() || i.getIncludeForCategories().values().contains(Boolean.TRUE)))
                    .limit(MAX_SHOWN_ITEMS)
                    .map(i->MessageFormat.format(
                            "{0}({1})({2}): {3}",
                            i.getProduct().getName(),
                            i.getProduct().getNum(),
                            Objects.requireNonNull(i.getProductSize()).getShortName(),
                            i.getNewPrice()
                    ))
                    .collect(Collectors.joining("\n", "\n", ""));
            // The joined text always starts with a line break, so with no offending items it is
            // only that break and trims to empty; two items give a break, then one
            // "name(num)(size): price" line each.
            if (notSupportedItems.trim().isEmpty())
            {
                //позиции, подпадающие под фильтр - удалим из документа
                Collection<TreeMenuChangeDocumentItem> items = new ArrayList<>(entity.getItems());
                // Removal walks a copy so removeItem does not change the collection being
                // streamed; it drops every sized item, including those for other departments or
                // not included, since none of them counted as offending.
                items.stream()
                        .filter(item -> item.getProductSize() != null)
                        .forEach(entity::removeItem);
                return EntityReplicationAction.REPLICATE;
            } else {
                // Any sized item that targets this department and is included, as a whole or for
                // at least one category, blocks the whole document with a localized error naming
                // the department, the document number, the incoming date and the listed items.
                throw DisplayableException.message(
                        RestoServerErrors.Replication_cant_send_TreeMenuChangeDocumentWithProductSize_title,
                        BrandInfo.SERVER_INSTANCE
                ).messageBody(LocalizationUtil.getMessage(
                        RestoServerErrors.Replication_cant_send_TreeMenuChangeDocumentWithProductSize_text,
                        department.getName(),
                        department.getDepartmentId(),
                        entity.getDocumentNumber(),
                        DateUtils.DATE_FORMAT.format(entity.getDateIncoming()),
                        notSupportedItems,
                        BrandInfo.SERVER_INSTANCE
                )).cause(null);
            }
        }
        // Non-chain exports keep their sized items.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
