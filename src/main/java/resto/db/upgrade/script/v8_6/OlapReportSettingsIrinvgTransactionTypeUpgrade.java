/*
 * Walks the filters map of every OlapReportSetting and changes only entries keyed TransactionType.
 * In include or exclude lists that contain INCOMING_RETURNED_INVOICE,
 * INCOMING_RETURNED_INVOICE_RETURN_GOOD is appended. A single-value criteria holding
 * INCOMING_RETURNED_INVOICE is rewritten as an include list of both types. Criteria are edited in
 * place inside the entity's map, and the entity is saved only when at least one of them changed.
 */
package resto.db.upgrade.script.v8_6;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * В фильтрах OlapReportSetting по TransactionType, содержащих транзакцию INCOMING_RETURNED_INVOICE,
 * добавляет и транзакцию INCOMING_RETURNED_INVOICE_RETURN_GOOD.
 */
public class OlapReportSettingsIrinvgTransactionTypeUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // On a replicating RMS, forced replication of the class is requested before any setting is
        // examined.
        if (isReplicatingRMS())
            addForcedReplicationClass("OlapReportSetting");

        for (final XMLEntity olapReportSetting : getXmlDao().iterateAll("OlapReportSetting")) {
            if (olapReportSetting.tryGetProperty("filters") == null)
                continue;

            boolean changed = false;
            final Map<XMLValue, XMLValue> filters = olapReportSetting.getProperty("filters").getMapValue();
            for (final Map.Entry<XMLValue, XMLValue> filter : filters.entrySet()) {
                final XMLValue filterType = filter.getKey();
                final XMLValue filterCriteria = filter.getValue();

                if (!"TransactionType".equals(filterType.getStringValue()))
                    continue;

                if ("FilterExcludeValuesCriteria".equals(filterCriteria.getConcreteClassName())
                    || "FilterIncludeValuesCriteria".equals(filterCriteria.getConcreteClassName()))
                {
                    // A copy is taken because the list is appended to below. With no values
                    // property the empty list makes needAddIrinvg false, so Collections.emptyList
                    // is never modified.
                    final List<XMLValue> types = filterCriteria.tryGetProperty("values") != null
                            ? new ArrayList<>(filterCriteria.getProperty("values").getCollectionValue())
                            : Collections.emptyList();

                    boolean needAddIrinvg = types.stream().anyMatch(t ->
                            "INCOMING_RETURNED_INVOICE".equals(t.getStringValue()));

                    if (needAddIrinvg) {
                        types.add(createTypeXmlCollectionItem("INCOMING_RETURNED_INVOICE_RETURN_GOOD"));

                        filterCriteria.getProperty("values").setCollectionValue(types);
                        changed = true;
                    }
                } else if ("FilterSingleValueCriteria".equals(filterCriteria.getConcreteClassName())) {
                    final XMLValue type = filterCriteria.tryGetProperty("value");
                    if (type == null || !"INCOMING_RETURNED_INVOICE".equals(type.getStringValue()))
                        continue;

                    final List<XMLValue> types = new ArrayList<>();
                    types.add(createTypeXmlCollectionItem("INCOMING_RETURNED_INVOICE"));
                    types.add(createTypeXmlCollectionItem("INCOMING_RETURNED_INVOICE_RETURN_GOOD"));

                    // The class name, the removed value property and the new values property
                    // change together. For example, value INCOMING_RETURNED_INVOICE becomes values
                    // [INCOMING_RETURNED_INVOICE, INCOMING_RETURNED_INVOICE_RETURN_GOOD].
                    filterCriteria.setConcreteClassName("FilterIncludeValuesCriteria");
                    filterCriteria.deleteProperty("value");
                    filterCriteria.createProperty("values").setCollectionValue(types);
                    changed = true;
                }
            }

            if (changed)
                getXmlDao().update(olapReportSetting);
        }
    }

    /**
     * Builds an item from inner XML under element name i and gives it the concrete class
     * TransactionType.
     */
    @NotNull
    private static XMLValue createTypeXmlCollectionItem(@NotNull final String typeStringValue) {
        final XMLValue newItem = XMLValue.fromInnerXml(typeStringValue, "i");
        newItem.setConcreteClassName("TransactionType");
        return newItem;
    }
}
