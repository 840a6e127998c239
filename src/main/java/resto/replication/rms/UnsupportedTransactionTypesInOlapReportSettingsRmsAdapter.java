/*
 * Rebuilds the filters of OLAP report settings of the TRANSACTIONS report type so that they refer
 * only to transaction types present in the current TransactionType enum. process walks each filter
 * and passes the two transaction-type filter keys to updateFilter, each with a predicate suited to
 * that key; every other filter is copied through unchanged. updateFilter both writes the surviving
 * filter into the new map and edits value lists in place, so the rebuilt map is assigned back
 * after the loop. Settings of another report type, or settings without filters, are left as they
 * are and reported unchanged.
 */
package resto.replication.rms;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.accounting.TransactionType;
import resto.back.reports.olap.OlapReports;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.RmsModelChangeAdapter;

public class UnsupportedTransactionTypesInOlapReportSettingsRmsAdapter implements RmsModelChangeAdapter {

    /**
     * A resource id names a transaction type as this prefix followed by the constant name.
     */
    private static final String RESOURCE_NAME_PREFIX = "TRANSACTIONTYPE_SHORTNAME_";

    private static final Set<String> SUPPORTED_TRANSACTION_TYPES = new HashSet<>();

    static {
        for (TransactionType type : TransactionType.values()) {
            SUPPORTED_TRANSACTION_TYPES.add(type.name());
        }
    }

    @Override
    @NotNull
    public Set<String> getClasses() {
        return CLASSES;
    }

    @Override
    public boolean process(@NotNull XMLValue reportSettings) {
        XMLValue reportTypeProperty = reportSettings.tryGetChild("reportType");
        XMLValue filtersProperty = reportSettings.tryGetChild("filters");

        if (reportTypeProperty == null || reportTypeProperty.isNull() ||
                !OlapReports.TRANSACTIONS.name().equals(reportTypeProperty.getStringValue())) {
            return false;
        }

        if (filtersProperty == null || filtersProperty.isNull()) {
            return false;
        }

        boolean changed = false;

        Map<XMLValue, XMLValue> updatedFilters = new HashMap<>();

        for (Map.Entry<XMLValue, XMLValue> filter : filtersProperty.getMapValue().entrySet()) {

            // Entries with a missing or null key or value cannot be inspected, so they are carried
            // over as they are.
            if (filter.getKey() == null || filter.getKey().isNull() ||
                    filter.getValue() == null || filter.getValue().isNull()) {

                updatedFilters.put(filter.getKey(), filter.getValue());

                continue;
            }

            if ("TransactionType".equals(filter.getKey().getStringValue())) {

                if (updateFilter(updatedFilters, filter, transactionType ->
                        SUPPORTED_TRANSACTION_TYPES.contains(transactionType.getStringValue()))) {

                    changed = true;
                }

            } else if ("TransactionType.Code".equals(filter.getKey().getStringValue())) {

                // Values of the Code filter are resources. A resource is kept when it has no
                // usable resId, or when its resId equals RESOURCE_NAME_PREFIX followed by the name
                // of any TransactionType constant.
                if (updateFilter(updatedFilters, filter, resource -> {
                    XMLValue resIdProperty = resource.tryGetChild("resId");

                    if (resIdProperty == null || resIdProperty.isNull() ||
                            resIdProperty.getStringValue() == null) {
                        return true;
                    }

                    return SUPPORTED_TRANSACTION_TYPES.stream().anyMatch(type ->
                            resIdProperty.getStringValue().equals(RESOURCE_NAME_PREFIX + type));
                })) {
                    changed = true;
                }
            } else {
                updatedFilters.put(filter.getKey(), filter.getValue());
            }
        }

        // This is assigned on every pass. When nothing changed, the rebuilt map holds the same
        // entries as before; when a single-value filter was dropped, this assignment is what
        // removes it.
        filtersProperty.setMapValue(updatedFilters);

        return changed;
    }

    /**
     * Puts the filter into {@code updatedFilters} with unsupported values removed, or leaves it out
     * when its single value is unsupported.
     */
    private static boolean updateFilter(
            @NotNull Map<XMLValue, XMLValue> updatedFilters,
            @NotNull Map.Entry<XMLValue, XMLValue> filter,
            @NotNull Predicate<XMLValue> permittedValuePredicate) {

        boolean changed = false;

        final String filterType = filter.getValue().getConcreteClassName();

        // Include and exclude filters keep their key and lose only the unsupported list entries.
        // For example, values [A, B] with B unsupported become [A], and the call returns true. A
        // single-value filter is dropped whole when its value fails the predicate, and kept when
        // it has no value property. Any other criteria class aborts with a RestoException.
        switch (filterType) {
            case "FilterIncludeValuesCriteria":
            case "FilterExcludeValuesCriteria": {
                XMLValue filterValuesProperty = filter.getValue().tryGetProperty("values");
                if (filterValuesProperty != null && !filterValuesProperty.isNull()) {
                    List<XMLValue> values = filterValuesProperty.getCollectionValue();
                    List<XMLValue> filteredValues = values.stream()
                            .filter(permittedValuePredicate)
                            .collect(Collectors.toList());
                    if (filteredValues.size() != values.size()) {
                        changed = true;
                        filterValuesProperty.setCollectionValue(filteredValues);
                    }
                }
                updatedFilters.put(filter.getKey(), filter.getValue());
                break;
            }
            case "FilterSingleValueCriteria": {
                XMLValue filterValueProperty = filter.getValue().tryGetProperty("value");
                if (filterValueProperty != null) {
                    if (!permittedValuePredicate.test(filterValueProperty)) {
                        changed = true;
                    }
                }
                if (!changed) {
                    updatedFilters.put(filter.getKey(), filter.getValue());
                }
                break;
            }
            default:
                throw RestoException.format("Unexpected filter type: %s", filterType);
        }

        return changed;
    }

    private static final Set<String> CLASSES = Collections.singleton("OlapReportSetting");
}
