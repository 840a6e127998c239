/*
 * Converts the items of a TreeMenuChangeDocument held as XML between two shapes. In the flat shape
 * every item carries a single "department" reference. In the merged shape, items that
 * MergedDocumentItem considers equal share one item with a "departments" collection. upgrade folds
 * flat items into merged ones, and downgrade splits each merged item back into one copy per
 * department. Both sort the items with ITEMS_COMPARATOR first and renumber the "num" property from
 * zero in the resulting order.
 */
package resto.chain.menu.compatibility;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.helpers.TreeMenuChangeDocumentItemMerged;
import resto.replication.conversion.ModelChangeAdapter;

public class MergeTreeMenuChangeDocumentItemsAdapter implements ModelChangeAdapter {
    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("TreeMenuChangeDocument");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("TreeMenuChangeDocument");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // Without an items property there is nothing to convert and false is returned; otherwise
        // the method returns true.
        if (entity.tryGetProperty("items") == null ) {
            return false;
        }
        final Map<MergedDocumentItem, MergedDocumentItem> mergedItems = new LinkedHashMap<>();
        entity.getProperty("items").getCollectionValue().stream()
                .sorted(TreeMenuChangeDocumentItemAdapterHelper.ITEMS_COMPARATOR).forEach(
                item -> {
                    final MergedDocumentItem mergedItem = new MergedDocumentItem(item);
                    // Map equality comes from MergedDocumentItem. The first equal item stays as
                    // key and value and takes over the departments of later ones, and
                    // LinkedHashMap keeps the order of first occurrence. For example, sorted items
                    // A(d1), B(d2) equal to A, and C(d1) give A with d1, d2, followed by C.
                    mergedItems.merge(mergedItem, mergedItem, (existing, justCreated) -> {
                        existing.getDepartments().addAll(justCreated.getDepartments());
                        return existing;
                    });
                }
        );
        // Numbers the merged items 0, 1, ... in map order; in the example A gets 0 and C gets 1.
        final AtomicInteger num = new AtomicInteger(0);
        entity.deleteProperty("items");
        entity.createProperty("items").setCollectionValue(mergedItems.values().stream()
                .map(mergedItem -> mergedItem.toNewFormat(num.getAndIncrement()))
                .collect(Collectors.toList())
        );
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        if (entity.tryGetProperty("items") == null) {
            return false;
        }
        final List<XMLValue> flatItems = new ArrayList<>();
        final AtomicInteger num = new AtomicInteger(0);
        entity.getProperty("items").getCollectionValue().stream()
                .sorted(TreeMenuChangeDocumentItemAdapterHelper.ITEMS_COMPARATOR)
                .forEach(item -> {
                    // An item without a departments property produces no flat items at all.
                    Collection<XMLValue> departments = Optional.ofNullable(item
                            .tryGetPropertyValue("departments", XMLValue::getCollectionValue))
                            .orElseGet(Collections::emptyList);
                    AtomicReference<Guid> itemId = new AtomicReference<>(item.getId());
                    departments.stream().filter(department -> department.getGuidValue() != null)
                            .forEach(department -> {
                        // Each department gets its own copy parsed from the item's XML text, so
                        // edits to one copy leave the item and the other copies untouched.
                        XMLValue flatItem = XMLValue.fromOuterXml(item.toString());
                        flatItem.createProperty("department").setReferenceValue(department.getGuidValue(), department.tryGetConcreteClassName());
                        flatItem.deleteProperty("departments");
                        // num counts across all items, not per item, so the flat list is numbered
                        // 0, 1, ... in output order.
                        flatItem.tryCreateProperty("num").setIntValue(num.getAndIncrement());
                        // getAndUpdate hands out the current id and replaces it with a fresh one,
                        // so the first copy keeps the item's id and the rest get new ids; an item
                        // X with d1 and d2 yields X and one new Guid.
                        flatItem.setId(itemId.getAndUpdate(unused -> Guid.next()));
                        flatItems.add(flatItem);
                    });
                });
        entity.deleteProperty("items");
        entity.createProperty("items").setCollectionValue(flatItems);
        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "MergeTreeMenuChangeDocumentItemsAdapter";
    }

    private static class MergedDocumentItem extends TreeMenuChangeDocumentItemMerged<XMLValue, Guid,
            Guid, Guid, Guid, Guid>{
        @NotNull
        private final XMLValue itemAsXml;

        MergedDocumentItem(@NotNull XMLValue itemAsXml) {
            // A missing department property gives an empty department list; otherwise the list
            // holds the one department XML value.
            super(
                itemAsXml.getId(),
                itemAsXml.tryGetProperty("department") == null ?
                        Collections.emptyList() :
                        Lists.newArrayList(itemAsXml.tryGetProperty("department")),
                TreeMenuChangeDocumentItemAdapterHelper.extractGuid(itemAsXml, "product"),
                TreeMenuChangeDocumentItemAdapterHelper.extractGuid(itemAsXml, "productSize"),
                TreeMenuChangeDocumentItemAdapterHelper.extractBoolean(itemAsXml, "including"),
                TreeMenuChangeDocumentItemAdapterHelper.extractBigDecimal(itemAsXml, "newPrice"),
                null,
                false,
                TreeMenuChangeDocumentItemAdapterHelper.extractGuid(itemAsXml, "cookingPlaceType"),
                TreeMenuChangeDocumentItemAdapterHelper.extractBoolean(itemAsXml, "isDishOfDay"),
                TreeMenuChangeDocumentItemAdapterHelper.extractBoolean(itemAsXml, "isFlyerProgram"),
                TreeMenuChangeDocumentItemAdapterHelper.extractMap(itemAsXml, "pricesForCategories", BigDecimal.class),
                TreeMenuChangeDocumentItemAdapterHelper.extractMap(itemAsXml, "includeForCategories", boolean.class),
                TreeMenuChangeDocumentItemAdapterHelper.extractGuid(itemAsXml, "containerId")
            );
            this.itemAsXml = itemAsXml;
        }

        @NotNull
        XMLValue toNewFormat(int num) {
            // Rewrites the wrapped XML in place: the inherited departments collection becomes the
            // departments property, the single department property is removed and num is set.
            itemAsXml.tryCreateProperty("departments").setCollectionValue(departments);
            itemAsXml.tryDeleteProperty("department");
            itemAsXml.tryCreateProperty("num").setIntValue(num);
            return itemAsXml;
        }
    }
}
