/*
 * Base adapter for replication model changes that removes given transaction types from serialized
 * OlapReportSetting entities when they are downgraded, and leaves them unchanged on upgrade. A
 * subclass passes a change id and the types to its constructor. downgrade rebuilds the filter map
 * of a transaction report preset and hands the two transaction-type keys to downgradeFilter. For
 * "TransactionType", values are matched by enum name; for "TransactionType.Code", they are matched
 * by resource id. The result tells whether anything was removed.
 */
package resto.back.reports.olap.compatibility;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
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
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Адаптер, который при даунгрейде убирает заданные типы транзакций из фильтров пресетов отчета по транзакциям.
 */
public abstract class OlapReportSettingsNewTransactionTypeAdapter implements ModelChangeAdapter {
    private static final Set<String> CLASSES = Collections.singleton("OlapReportSetting");
    /**
     * Joined with a type name to match a code's resource id: INVOICE_PAYMENT matches
     * "TRANSACTIONTYPE_SHORTNAME_INVOICE_PAYMENT".
     */
    private static final String RESOURCE_NAME_PREFIX = "TRANSACTIONTYPE_SHORTNAME_";
    @NotNull
    private final Set<String> types;
    @NotNull
    private final String changeId;

    protected OlapReportSettingsNewTransactionTypeAdapter(@NotNull final String changeId, @NotNull final TransactionType... types) {
        this.changeId = changeId;
        // Only the enum names are stored, because the XML values are compared as strings. Repeated
        // types collapse into one entry.
        this.types = Arrays.stream(types).map(Enum::name).collect(Collectors.toSet());
    }

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        XMLValue reportTypeXml = entity.tryGetProperty("reportType");
        XMLValue filtersXml = entity.tryGetProperty("filters");
        // Only non-null filters of a TRANSACTIONS preset are touched. Anything else returns false
        // and leaves the entity untouched.
        if (reportTypeXml == null || reportTypeXml.isNull() || !OlapReports.TRANSACTIONS.name().equals(reportTypeXml.getStringValue())
                || filtersXml == null || filtersXml.isNull())
            return false;

        boolean changed = false;
        // The rebuilt map receives every entry that is kept, so a filter is dropped simply by
        // never being put here.
        Map<XMLValue, XMLValue> downgradedFilters = new HashMap<>();
        for (Map.Entry<XMLValue, XMLValue> filter : filtersXml.getMapValue().entrySet()) {
            // Entries with a null key or value are copied through unchanged.
            if (filter.getKey() == null || filter.getKey().isNull()
                    || filter.getValue() == null || filter.getValue().isNull()) {
                downgradedFilters.put(filter.getKey(), filter.getValue());
                continue;
            }

            if ("TransactionType".equals(filter.getKey().getStringValue())) {
                if (downgradeFilter(downgradedFilters, filter, value -> !this.types.contains(value.getStringValue())))
                    changed = true;
                continue;
            }
            if ("TransactionType.Code".equals(filter.getKey().getStringValue())) {
                // A code value without a readable resId is kept. Otherwise it is removed only when
                // its resId equals the prefix followed by a configured type name.
                if (downgradeFilter(downgradedFilters, filter, value -> {
                    XMLValue resId = value.tryGetProperty("resId");
                    if (resId == null || resId.isNull() || resId.getStringValue() == null)
                        return true;
                    return types.stream().noneMatch((type) -> resId.getStringValue().equals(RESOURCE_NAME_PREFIX + type));
                }))
                    changed = true;
                continue;
            }

            // Filters on any other key are copied through as they are.
            downgradedFilters.put(filter.getKey(), filter.getValue());
        }
        // The rebuilt map replaces the old one even when nothing changed.
        filtersXml.setMapValue(downgradedFilters);
        return changed;
    }

    private static boolean downgradeFilter(@NotNull Map<XMLValue, XMLValue> downgradedFilters, @NotNull Map.Entry<XMLValue, XMLValue> filter, @NotNull Predicate<XMLValue> permittedValuePredicate) {
        boolean changed = false;
        String filterType = filter.getValue().getConcreteClassName();
        switch (filterType) {
            case "FilterIncludeValuesCriteria":
            case "FilterExcludeValuesCriteria":
                // Include and exclude criteria keep their filter entry even if every value is
                // removed. Values [A, B] with B configured become [A], and changed is set to true.
                XMLValue filterValuesXml = filter.getValue().tryGetProperty("values");
                if (filterValuesXml != null && !filterValuesXml.isNull()) {
                    List<XMLValue> values = filterValuesXml.getCollectionValue();
                    List<XMLValue> filteredValues = values.stream().filter(permittedValuePredicate).collect(Collectors.toList());
                    if (filteredValues.size() != values.size()) {
                        changed = true;
                        filterValuesXml.setCollectionValue(filteredValues);
                    }
                }
                downgradedFilters.put(filter.getKey(), filter.getValue());
                break;
            case "FilterSingleValueCriteria":
                XMLValue filterValueXml = filter.getValue().tryGetProperty("value");
                // A single-value criterion whose value is not permitted is dropped entirely. When
                // it has no "value" property, it is kept.
                if (filterValueXml != null && !permittedValuePredicate.test(filterValueXml))
                    changed = true;
                else
                    downgradedFilters.put(filter.getKey(), filter.getValue());
                break;
            default:
                // Any other criteria class stops the downgrade with an exception instead of being
                // passed through.
                throw RestoException.format("Unexpected filter type: %s", filterType);
        }
        return changed;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return changeId;
    }
}
