/*
 * Converts the XML form of tree-menu change documents between model versions with and without a
 * per-item tax category. Upgrading gives each item a taxCategory with value and enabled fields. If
 * the document already exists in the database, it then splits items into one copy per department
 * and copies tax settings from the stored items that match department, product, size and schedule.
 * Copies that compare equal are merged back into multi-department items. Downgrading drops
 * taxCategory and merges the items it alone kept apart. Both directions rewrite the items list
 * with fresh positions starting at 0.
 */
package resto.chain.menu.compatibility;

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
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.chain.menu.TreeMenuChangeDocument;
import resto.chain.menu.TreeMenuChangeDocumentItem;
import resto.chain.menu.dto.PriceListDto;
import resto.chain.menu.dto.PriceListItemKeyDto;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.helpers.TreeMenuChangeDocumentItemMerged;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.Pair;

/**
 * Адаптер к обновлению. Добавляет элементам объекта TreeMenuChangeDocument значение налоговой категории
 * и признак ее активации.
 */
public class TreeMenuChangeDocumentItemTaxCategoryAdapter implements ModelChangeAdapter {

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        // Both directions apply only to TreeMenuChangeDocument.
        return Collections.singleton("TreeMenuChangeDocument");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("TreeMenuChangeDocument");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // Without an items property there is nothing to convert, and false is returned.
        if (entity.tryGetProperty("items") == null) {
            return false;
        }
        // Defaults go in before the flattening below, so department copies of items with no stored
        // match still carry a null value and a disabled flag.
        entity.getProperty("items").getCollectionValue().forEach(item -> {
            XMLValue taxCategory = item.getOrCreateProperty("taxCategory");
            if (!taxCategory.containsProperty("value")) {
                taxCategory.createProperty("value").setStringValue(null);
            }
            if (!taxCategory.containsProperty("enabled")) {
                taxCategory.createProperty("enabled").setBooleanValue(false);
            }
        });

        XMLValue schedule = entity.tryGetProperty("schedule");
        // A scheduled document puts its own id into every lookup key; an unscheduled one puts
        // null.
        Guid scheduledDocumentId = schedule == null || schedule.isNull() ? null : entity.getId();
        TreeMenuChangeDocument existingDocument = RestoServiceLocator.get(EntityManager.class)
                .get(TreeMenuChangeDocument.class, entity.getId());
        // With no stored copy of the document there is nothing to copy tax settings from, so items
        // keep their defaults and their original shape.
        if (existingDocument != null ) {
            Map<PriceListItemKeyDto, TreeMenuChangeDocumentItem> existingItems = PriceListDto
                    .itemsToPriceListItemKeyDtosMap(existingDocument);

            final List<XMLValue> flatItems = new ArrayList<>();

            // Sorting by num keeps the flat copies, and so the merged items, in the document's
            // original order.
            entity.getProperty("items").getCollectionValue().stream()
                    .sorted(TreeMenuChangeDocumentItemAdapterHelper.ITEMS_COMPARATOR)
                    .forEach(item -> {
                Collection<XMLValue> departments = Optional.ofNullable(item.tryGetPropertyValue("departments",
                        XMLValue::getCollectionValue))
                        .orElseGet(Collections::emptyList);
                AtomicReference<Guid> itemId = new AtomicReference<>(item.getId());
                // Departments with a null GUID are skipped, so an item with no usable department
                // yields no copy and is absent after the rewrite.
                departments.stream()
                        .filter(department -> department.getGuidValue() != null)
                        .forEach(department -> {
                            // Reparsing the item's XML text gives each department its own tree, so
                            // setting departments and tax fields on one copy leaves the others
                            // alone.
                            XMLValue flatItem = XMLValue.fromOuterXml(item.toString());
                            flatItem.getProperty("departments").setCollectionValue(Collections.singleton(department));
                            Guid productId = TreeMenuChangeDocumentItemAdapterHelper.extractGuid(item, "product");
                            Guid productSizeId = TreeMenuChangeDocumentItemAdapterHelper.extractGuid(item, "productSize");
                            PriceListItemKeyDto key = new PriceListItemKeyDto(
                                    department.getGuidValue(), productId, productSizeId, scheduledDocumentId);
                            XMLValue taxCategoryXml = flatItem.getProperty("taxCategory");
                            XMLValue taxCategoryValueXml = taxCategoryXml.getProperty("value");
                            XMLValue taxCategoryEnabledXml = taxCategoryXml.getProperty("enabled");
                            // Example: an item for departments A and B becomes two copies, each
                            // looked up with its own department and the same product, size and
                            // schedule id.
                            TreeMenuChangeDocumentItem existingItem = existingItems.get(key);
                            if (existingItem != null) {
                                // A stored item without a tax category makes the value null; its
                                // enabled flag is copied either way.
                                if (existingItem.getTaxCategory().getRaw() != null) {
                                    taxCategoryValueXml.setReferenceValue(
                                            existingItem.getTaxCategory().getRaw().getId(),
                                            "TaxCategory"
                                    );
                                } else {
                                    taxCategoryValueXml.makeNull();
                                }
                                taxCategoryEnabledXml.setBooleanValue(existingItem.getTaxCategory().isEnabled());
                            }
                            // The first copy keeps the item's id and each later copy gets a new
                            // Guid, so ids stay unique among the flat items.
                            flatItem.setId(itemId.getAndUpdate(unused -> Guid.next()));
                            flatItems.add(flatItem);
                        });
                    });
            // Copies that compare equal as merge keys fold back into one item holding all their
            // departments; copies that do not compare equal stay separate items.
            Collection<MergedDocumentItem> mergedItems = mergeItems(flatItems, MergedDocumentItem::new);
            entity.deleteProperty("items");
            entity.createProperty("items").setCollectionValue(toXml(mergedItems));
        }
        // Returns true whenever items exist, even when no stored document was found.
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        if (entity.tryGetProperty("items") == null) {
            return false;
        }
        // Once taxCategory is gone it can no longer keep apart items that differ only in it; two
        // such items for A and B merge into one item for both.
        entity.getProperty("items").getCollectionValue().forEach(item -> item.tryDeleteProperty("taxCategory"));
        Collection<MergedDocumentItem> mergedItems = mergeItems(entity.getProperty("items").getCollectionValue(),
                MergedDocumentItem::new);
        entity.deleteProperty("items");
        entity.createProperty("items").setCollectionValue(toXml(mergedItems));
        return true;
    }

    private <TKey extends TreeMenuChangeDocumentItemMerged> Collection<TKey> mergeItems(List<XMLValue> flatItems,
                                                                                               Function<XMLValue, TKey> mergeKeyProvider) {

        // LinkedHashMap keeps first-seen order, which becomes the order of the new num values.
        Map<TKey, TKey> mergedItems = new LinkedHashMap<>();

        flatItems.stream()
                .sorted(TreeMenuChangeDocumentItemAdapterHelper.ITEMS_COMPARATOR)
                .forEach(item -> {
                    TKey mergedItem = mergeKeyProvider.apply(item);

                    // On a collision the earlier item absorbs the later one's departments and
                    // keeps its own XML and id; the later item's XML is dropped.
                    mergedItems.merge(mergedItem, mergedItem, (existing, justCreated) -> {
                        existing.getDepartments().addAll(justCreated.getDepartments());
                        return existing;
                    });
                });

        return mergedItems.values();
    }

    private static Collection<XMLValue> toXml(Collection<MergedDocumentItem> mergedItems) {
        // Positions are numbered 0, 1, 2 in merge order, replacing whatever num values the items
        // had.
        AtomicInteger num = new AtomicInteger(0);
        return mergedItems
                .stream()
                .map(mergedItem -> mergedItem.toXml(num.getAndIncrement()))
                .collect(Collectors.toList());

    }

    @NotNull
    @Override
    public String getChangeId() {
        return "TreeMenuChangeDocumentItemTaxCategoryAdapter";
    }

    /**
     * Wraps one item's XML as a merge key; its departments pair each GUID with that department's
     * XML node so the nodes can be written back.
     */
    private static class MergedDocumentItem
            extends TreeMenuChangeDocumentItemMerged<Pair<Guid, XMLValue>, Guid, Guid, Guid, Guid, Guid> {

        @NotNull
        private final XMLValue itemAsXml;

        MergedDocumentItem(@NotNull XMLValue itemAsXml) {
            // A missing departments property gives an empty list, and a missing taxCategory gives
            // a null value with enabled false, as after a downgrade.
            super(
                    itemAsXml.getId(),
                    itemAsXml.tryGetProperty("departments") == null?
                            Collections.emptyList() :
                            itemAsXml.tryGetProperty("departments").getCollectionValue().stream()
                                    .map(department -> new Pair<>(department.getGuidValue(), department))
                                    .collect(Collectors.toList()),
                    TreeMenuChangeDocumentItemAdapterHelper.extractGuid(itemAsXml, "product"),
                    TreeMenuChangeDocumentItemAdapterHelper.extractGuid(itemAsXml, "productSize"),
                    TreeMenuChangeDocumentItemAdapterHelper.extractBoolean(itemAsXml, "including"),
                    TreeMenuChangeDocumentItemAdapterHelper.extractBigDecimal(itemAsXml, "newPrice"),
                    itemAsXml.tryGetProperty("taxCategory") == null? null :
                            TreeMenuChangeDocumentItemAdapterHelper.extractGuid(itemAsXml.tryGetProperty("taxCategory"),
                                    "value"),
                    itemAsXml.tryGetProperty("taxCategory") == null? false:
                            TreeMenuChangeDocumentItemAdapterHelper.extractBoolean(itemAsXml.tryGetProperty("taxCategory"),
                                    "enabled"),
                    TreeMenuChangeDocumentItemAdapterHelper.extractGuid(itemAsXml, "cookingPlaceType"),
                    TreeMenuChangeDocumentItemAdapterHelper.extractBoolean(itemAsXml, "isDishOfDay"),
                    TreeMenuChangeDocumentItemAdapterHelper.extractBoolean(itemAsXml, "isFlyerProgram"),
                    TreeMenuChangeDocumentItemAdapterHelper.extractMap(
                            itemAsXml,
                            "pricesForCategories",
                            BigDecimal.class
                    ),
                    TreeMenuChangeDocumentItemAdapterHelper.extractMap(
                            itemAsXml,
                            "includeForCategories",
                            Boolean.TYPE
                    ),
                    TreeMenuChangeDocumentItemAdapterHelper.extractGuid(itemAsXml, "containerId")
            );
            this.itemAsXml = itemAsXml;
        }

        @NotNull
        XMLValue toXml(int num) {
            // Writes the merged department list, including departments absorbed from equal items,
            // and the new position into the kept XML, and returns that same XML rather than a
            // copy.
            itemAsXml.tryCreateProperty("departments")
                    .setCollectionValue(departments.stream().map(Pair::getSecond).collect(Collectors.toList()));
            itemAsXml.tryCreateProperty("num").setIntValue(num);
            return itemAsXml;
        }
    }
}
