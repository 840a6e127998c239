/*
 * Loads, once per report, the discounts and increases of the sold items that the report's rows
 * name. The item ids are read from the fetched rows through the projections of the report's
 * discount grouping strategies; the discounts are then queried by those ids in batches and kept by
 * item id.
 */
package resto.back.reports.olap.custom.discounts;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.db.hibernate.TypedProjection;
import resto.front.order.discount.ItemSaleEventDiscount;
import resto.utils.log4j.RestoLogger;

public class ItemSaleEventDiscountLoader {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Stays null until loadDiscounts has run; afterwards it holds a multimap even when no discount
     * was found, so null means "not loaded" and an empty map means "loaded, none".
     */
    @Nullable
    private Multimap<Guid, ItemSaleEventDiscount> discounts;

    public boolean isDiscountsLoaded() {
        return discounts != null;
    }

    @SuppressWarnings("unchecked")
    public void loadDiscounts(@NotNull ReportBuilder reportBuilder) {
        // The linked set drops duplicate ids across rows and strategies, keeping first-seen order.
        // For example, two discount strategies reading the same id from three rows add one id.
        Set<Guid> iseIds = new LinkedHashSet<>();
        Collection<CriteriaResult> rows = reportBuilder.getCriteriaResults();
        // When the builder has no fetched rows, no ids are collected, and the result below is an
        // empty but loaded map.
        if (rows != null) {
            for (FieldStrategy strategy : reportBuilder.getFieldStrategies()) {
                if (!(strategy instanceof ItemSaleEventDiscountTypeStrategy)) {
                    continue;
                }
                TypedProjection<Guid> projection = reportBuilder.getProjectionForFieldStrategy(strategy);
                // A discount strategy whose projection the builder does not return is skipped,
                // since its rows carry no item id to read.
                if (projection == null) {
                    continue;
                }
                for (CriteriaResult row : rows) {
                    Guid iseId = row.get(projection);
                    if (iseId != null) {
                        iseIds.add(iseId);
                    }
                }
            }
        }

        Multimap<Guid, ItemSaleEventDiscount> result = ArrayListMultimap.create();
        // With no ids, no query runs.
        if (!iseIds.isEmpty()) {
            Collection<ItemSaleEventDiscount> loaded = PropertyUtil.split1(iseIds,
                    idsPart -> TypedCriteria.forClass(ItemSaleEventDiscount.class)
                            .add(ItemSaleEventDiscount.ISE.isIn(idsPart))
                            .list());
            for (ItemSaleEventDiscount discount : loaded) {
                // One item can have several discounts or increases; the list multimap keeps each
                // of them under the item id.
                result.put(discount.getItemSaleEventId(), discount);
            }
        }
        LOG.debug.format("OLAP: %d discounts loaded for %d items", result.size(), iseIds.size());
        // Assigned only after the query succeeds, so a failing load leaves the previous state and
        // isDiscountsLoaded unchanged.
        discounts = result;
    }

    @Nullable
    public Multimap<Guid, ItemSaleEventDiscount> getDiscounts() {
        return discounts;
    }
}
