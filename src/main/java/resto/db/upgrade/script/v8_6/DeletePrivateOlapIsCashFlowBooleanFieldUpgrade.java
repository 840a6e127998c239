/*
 * Replaces the private OLAP filter keyed "Account.IsCashFlowAccount.Boolean" in every
 * OlapReportSetting with values in the public filter "Account.IsCashFlowAccount": a private true
 * becomes CASH_FLOW and a private false becomes NOT_CASH_FLOW. For each setting the filters map is
 * copied and both entries are looked up. The private entry's flags are read from its single value
 * or from its values list. The private key is then removed, and addItemIntoPublicFilter merges
 * each flag into the existing public filter or creates one. The copy is written back and the
 * entity is saved; settings without a private entry are never saved.
 */
package resto.db.upgrade.script.v8_6;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class DeletePrivateOlapIsCashFlowBooleanFieldUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // On a replicating RMS the whole class is marked for forced replication before any edit,
        // whether or not a setting ends up changed.
        if (isReplicatingRMS())
            addForcedReplicationClass("OlapReportSetting");

        for (final XMLEntity olapReportSetting : getXmlDao().iterateAll("OlapReportSetting")) {
            final XMLValue filtersProperty = olapReportSetting.tryGetProperty("filters");
            if (filtersProperty == null || filtersProperty.isNull())
                continue;

            // Создаём копию мапы, чтобы безопасно удалять из неё элементы
            Map<XMLValue, XMLValue> newMap = new HashMap<>(filtersProperty.getMapValue());

            // publicFilterEntry stays null when the setting has no public filter, and that null
            // tells addItemIntoPublicFilter to create a new one.
            Map.Entry<XMLValue, XMLValue> privateFilterEntry = null;
            Map.Entry<XMLValue, XMLValue> publicFilterEntry = null;
            for (Map.Entry<XMLValue, XMLValue> entry : newMap.entrySet()) {
                if ("Account.IsCashFlowAccount.Boolean".equals(entry.getKey().getStringValue()))
                    privateFilterEntry = entry;

                if ("Account.IsCashFlowAccount".equals(entry.getKey().getStringValue()))
                    publicFilterEntry = entry;
            }
            // A setting without the private filter is skipped and not saved.
            if (privateFilterEntry == null)
                continue;

            boolean isPrivateFilterIncludesTrue = false;
            boolean isPrivateFilterIncludesFalse = false;
            // Определяем, какая версия приватного фильтра используется в OlapReportSetting и
            // определяем, true или false или оба значения он содержит
            if ("FilterSingleValueCriteria".equals(privateFilterEntry.getValue().getConcreteClassName())) {
                // A single-value criteria holds one value, so at most one flag is set. For
                // example, value "false" leads only to NOT_CASH_FLOW below.
                isPrivateFilterIncludesTrue = isFilterIncludesSingleValue(privateFilterEntry, "true");
                isPrivateFilterIncludesFalse = isFilterIncludesSingleValue(privateFilterEntry, "false");
            } else {
                // Other criteria classes may still carry a single value property. Otherwise the
                // values list is scanned, and a list holding both "true" and "false" sets both
                // flags.
                if (privateFilterEntry.getValue().hasProperty("value")) {
                    isPrivateFilterIncludesTrue = isFilterIncludesSingleValue(privateFilterEntry, "true");
                    isPrivateFilterIncludesFalse = isFilterIncludesSingleValue(privateFilterEntry, "false");
                } else {
                    final List<XMLValue> privateFilterValues = privateFilterEntry.getValue().getProperty("values").getCollectionValue();
                    for (XMLValue privateFilterValue : privateFilterValues) {
                        final String value = privateFilterValue.getStringValue();
                        if ("true".equals(value)) {
                            isPrivateFilterIncludesTrue = true;
                            continue;
                        }
                        if ("false".equals(value))
                            isPrivateFilterIncludesFalse = true;
                    }
                }
            }

            // Удаляем приватный фильтр
            newMap.remove(privateFilterEntry.getKey());

            // В зависимости от того, какие значения содержит приватный фильтр "Account.IsCashFlowAccount.Boolean" в
            // OlapReportSetting создаём соответствующие значения в публичном фильтре "Account.IsCashFlowAccount" и
            // записываем в OlapReportSetting
            if (isPrivateFilterIncludesTrue) {
                // Only the two flags decide what is added. A private filter holding neither true
                // nor false is still removed, and nothing is added for it.
                addItemIntoPublicFilter(publicFilterEntry, newMap, "CASH_FLOW");
            }
            if (isPrivateFilterIncludesFalse) {
                // The public filter may have just been created above, so it is looked up again.
                for (Map.Entry<XMLValue, XMLValue> entry : newMap.entrySet()) {
                    if ("Account.IsCashFlowAccount".equals(entry.getKey().getStringValue()))
                        publicFilterEntry = entry;
                }
                addItemIntoPublicFilter(publicFilterEntry, newMap, "NOT_CASH_FLOW");
            }

            // Записываем значение обновлённой мапы после манипуляций, описанных выше
            filtersProperty.setMapValue(newMap);

            // The save happens even when nothing was added, because removing the private entry
            // already changed the map.
            getXmlDao().update(olapReportSetting);
        }
    }

    /**
     * Reads the criteria's value property with getProperty. Callers reach this only for
     * FilterSingleValueCriteria or after hasProperty("value") has returned true.
     */
    private static boolean isFilterIncludesSingleValue(@NotNull final Map.Entry<XMLValue, XMLValue> privateFilterEntry,
                                                       @NotNull final String singleFilterValue) {
        String privateFilterValue = privateFilterEntry.getValue().getProperty("value").getStringValue();
        return singleFilterValue.equals(privateFilterValue);
    }

    /**
     * Merges filterItemValue into the public filter stored in newMap, or creates that filter when
     * publicFilterEntry is null. Results go into newMap in place; nothing is returned.
     */
    private static void addItemIntoPublicFilter(@Nullable Map.Entry<XMLValue, XMLValue> publicFilterEntry,
                                                @NotNull final Map<XMLValue, XMLValue> newMap,
                                                @NotNull final String filterItemValue) {
        if (publicFilterEntry != null) {
            // Берём существующий публичный фильтр и добавляем в FilterIncludeValuesCriteria колекцию item значение,
            // соответствующее значению приватного фильтра
            XMLValue filterXml = publicFilterEntry.getValue();

            // Если оказался FilterExcludeValuesCriteria, то не делаем ничего
            if ("FilterExcludeValuesCriteria".equals(filterXml.getConcreteClassName()))
                return;

            // Если оказался FilterSingleValueCriteria, то преобразуем в FilterIncludeValuesCriteria и
            // добавляем старое value и новое в values
            if ("FilterSingleValueCriteria".equals(filterXml.getConcreteClassName())) {
                // getOrCreateProperty keeps a missing value from failing. A null string gives an
                // include criteria with an empty list; otherwise the old value becomes its first
                // item.
                String value = filterXml.getOrCreateProperty("value").getStringValue();
                filterXml = createFilterIncludeValuesCriteria(value == null ? null : createFilterListItem(value));
            }

            // For a converted single-value filter this is the list just built. For an existing
            // include filter, a missing values property is created here.
            final XMLValue filterValuesProperty = filterXml.getOrCreateProperty("values");
            final List<XMLValue> values = filterValuesProperty.getCollectionValue();

            // Если filterItemValue не существует, добавляем его в коллецию values FilterIncludeValuesCriteria
            boolean shouldAdd = true;
            // Items are compared by string. For example, if CASH_FLOW is already listed, the list
            // stays unchanged.
            for (XMLValue value : values) {
                final String stringValue = value.getStringValue();
                if (stringValue == null || !stringValue.equals(filterItemValue))
                    continue;

                shouldAdd = false;
                break;
            }
            if (shouldAdd) {
                // A new list is built and set back rather than appending to the returned
                // collection, because that collection can be the immutable singleton list made by
                // createFilterIncludeValuesCriteria.
                Collection<XMLValue> newValues = new ArrayList<>(values);
                newValues.add(createFilterListItem(filterItemValue));

                filterValuesProperty.setCollectionValue(newValues);
            }

            // Добавляем обновлённый фильтр в мапу
            newMap.put(publicFilterEntry.getKey(), filterXml);
        } else {
            // Создаём новый публичный фильтр и добавляем в FilterIncludeValuesCriteria значение, соответствующее
            // значению приватного фильтра
            final XMLValue key = XMLValue.newStringValue("k", "Account.IsCashFlowAccount");
            final XMLValue filterXml = createFilterIncludeValuesCriteria(createFilterListItem(filterItemValue));

            // Добавляем новый фильтр в мапу
            newMap.put(key, filterXml);
        }
    }

    /**
     * Builds an include criteria under element name v. Its values property holds the given item,
     * or an empty mutable list when the item is null.
     */
    private static XMLValue createFilterIncludeValuesCriteria(@Nullable XMLValue singleFilterItem) {
        XMLValue filterXml = XMLValue.newEmptyValue("v");
        filterXml.setConcreteClassName("FilterIncludeValuesCriteria");

        final XMLValue filterValuesProperty = filterXml.createProperty("values");
        final Collection<XMLValue> newValues = singleFilterItem == null
            ? Lists.newArrayList()
            : Collections.singletonList(singleFilterItem);

        filterValuesProperty.setCollectionValue(newValues);

        return filterXml;
    }

    /**
     * Wraps the string as a collection item with concrete class AccountingTransactionCashFlow.
     * This form is used both for carried-over old values and for new CASH_FLOW or NOT_CASH_FLOW
     * items.
     */
    private static XMLValue createFilterListItem(final String filterItemValue) {
        XMLValue filterItem = XMLValue.FUNCTION_TO_COLLECTION_ITEM.apply(filterItemValue);
        filterItem.setConcreteClassName("AccountingTransactionCashFlow");
        return filterItem;
    }
}
