/*
 * Turns OLAP values between their typed form and their localized form. Localizing replaces every
 * localizable enum constant in filter values or report data with its localized description.
 * Parsing finds, for each filter of an enum field, the constant whose localized description (or
 * name) equals the given string. Filters are rebuilt, never changed in place, so the caller's map
 * keeps its original criteria; kinds of criteria that hold no plain values are kept as they are.
 */
package resto.back.reports.olap.localization;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.OlapReportService;
import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.engine.FieldFilterStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.Report;
import resto.back.reports.olap.engine.ReportConfig;
import resto.back.reports.olap.engine.impl.filter.FilterExcludeValuesCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterIncludeValuesCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterOrCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterSingleValueCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.enums.LocalizableEnum;
import resto.utils.Exceptions;

/**
 * Stateless static helper whose three public entry points share one path: both filter methods walk
 * the criteria map in key order and pass each criteria through transform with localizeValue or
 * parseValue, and formatReportData applies localizeValue directly to row and summary cells. Only
 * parseFilterValues consults the report config, to learn which filter keys belong to enum fields.
 */
public final class OlapReportLocalizationHelper {

    private OlapReportLocalizationHelper() {
    }

    /**
     * Filters with every localizable enum value replaced by its localized description.
     */
    @Nullable
    public static Map<String, FilterCriteria<?>> localizeFilterValues(@Nullable Map<String, FilterCriteria<?>> filters) {
        if (filters == null) {
            return null;
        }
        // A LinkedHashMap keeps the caller's key order, and the new map leaves the caller's one
        // untouched.
        Map<String, FilterCriteria<?>> result = new LinkedHashMap<>();
        for (Map.Entry<String, FilterCriteria<?>> entry : filters.entrySet()) {
            result.put(entry.getKey(), transform(entry.getValue(), OlapReportLocalizationHelper::localizeValue));
        }
        return result;
    }

    /**
     * Filters whose values of enum fields are parsed from localized descriptions (or names) into
     * the fields' enum constants. Filters of other fields are kept as they are.
     */
    @Nullable
    public static Map<String, FilterCriteria<?>> parseFilterValues(@NotNull OlapReports reportType,
                                                                   @Nullable Map<String, FilterCriteria<?>> filters) {
        if (filters == null) {
            return null;
        }
        ReportConfig reportConfig = OlapReportService.getOlapReportConfig(reportType);
        // Both maps are keyed by canonical id, the same key the filters map uses.
        Map<String, FieldFilterStrategy> filterStrategies = reportConfig.getStrategiesMap(FieldFilterStrategy.class);
        Map<String, FieldGroupStrategy> groupStrategies = reportConfig.getStrategiesMap(FieldGroupStrategy.class);

        Map<String, FilterCriteria<?>> result = new LinkedHashMap<>();
        for (Map.Entry<String, FilterCriteria<?>> entry : filters.entrySet()) {
            FieldStrategy strategy = filterStrategies.get(entry.getKey());
            // A filter strategy that exists but has no enum class falls back to the grouping
            // strategy with the same canonical id, which may carry one.
            if (strategy == null || strategy.getEnumClass() == null) {
                strategy = groupStrategies.get(entry.getKey());
            }
            Class<?> enumClass = strategy != null ? strategy.getEnumClass() : null;
            // getEnumClass can return a class that is not an enum, and parseValue calls
            // getEnumConstants, so only real enums are parsed.
            if (enumClass != null && enumClass.isEnum()) {
                result.put(entry.getKey(), transform(entry.getValue(), value -> parseValue(enumClass, value)));
            } else {
                // Non-enum filters are stored as the very same criteria object, not a copy.
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Replaces localizable enum values of the report's data and summary with their localized
     * descriptions.
     */
    public static void formatReportData(@NotNull Report report) {
        for (Map<String, Object> row : report.getData()) {
            // Data rows are changed in place: each cell keeps its key and only its value is
            // localized.
            row.replaceAll((key, value) -> localizeValue(value));
        }
        // Summary keys are maps themselves, so they are copied before localizing and the summary
        // is rebuilt; changing a key in place would alter its hash while it sits in the map.
        Map<Map<String, Object>, Map<String, Object>> summary = new LinkedHashMap<>();
        for (Map.Entry<Map<String, Object>, Map<String, Object>> entry : report.getSummary().entrySet()) {
            Map<String, Object> key = new LinkedHashMap<>(entry.getKey());
            key.replaceAll((field, value) -> localizeValue(value));
            Map<String, Object> values = entry.getValue();
            // The value maps are not keys, so they are localized in place and reused.
            values.replaceAll((field, value) -> localizeValue(value));
            summary.put(key, values);
        }
        report.getSummary().clear();
        report.getSummary().putAll(summary);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private static Object localizeValue(@Nullable Object value) {
        // Null, plain enums without LocalizableEnum and any other value pass through unchanged.
        if (value instanceof Enum && value instanceof LocalizableEnum) {
            return LocalizationUtil.getEnumDescription((Enum<? extends LocalizableEnum>) value);
        }
        return value;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private static Object parseValue(@NotNull Class<?> enumClass, @Nullable Object value) {
        // Values that are already constants, or null, are kept, so parsing an already parsed
        // filter gives the same result.
        if (!(value instanceof String)) {
            return value;
        }
        for (Object constant : enumClass.getEnumConstants()) {
            Enum<?> enumConstant = (Enum<?>) constant;
            // Constants are tried in declaration order and the first whose name or localized
            // description equals the string wins; for a constant named CASH, both "CASH" and its
            // description parse to CASH.
            if (enumConstant.name().equals(value)
                    || constant instanceof LocalizableEnum
                    && value.equals(LocalizationUtil.getEnumDescription((Enum<? extends LocalizableEnum>) enumConstant))) {
                return constant;
            }
        }
        // A string matching no constant fails the whole call with an IllegalArgumentException
        // naming the value and the enum.
        throw Exceptions.illegalArgument("Value '%s' is not a value of %s", value, enumClass.getSimpleName());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static FilterCriteria<?> transform(@Nullable FilterCriteria<?> criteria, @NotNull Function<Object, Object> function) {
        if (criteria instanceof FilterIncludeValuesCriteria) {
            return new FilterIncludeValuesCriteria(transformValues(((FilterIncludeValuesCriteria<?>) criteria).getValues(), function));
        } else if (criteria instanceof FilterExcludeValuesCriteria) {
            return new FilterExcludeValuesCriteria(transformValues(((FilterExcludeValuesCriteria<?>) criteria).getValues(), function));
        } else if (criteria instanceof FilterSingleValueCriteria) {
            return new FilterSingleValueCriteria(function.apply(((FilterSingleValueCriteria<?>) criteria).getValue()));
        } else if (criteria instanceof FilterOrCriteria) {
            List<FilterCriteria> subCriterions = new ArrayList<>();
            for (FilterCriteria<?> subCriterion : ((FilterOrCriteria<?>) criteria).getSubCriterions()) {
                subCriterions.add(transform(subCriterion, function));
            }
            return new FilterOrCriteria(subCriterions);
        }
        // Null and any other kind of criteria are returned as they are.
        return criteria;
    }

    private static List<Object> transformValues(@NotNull Collection<?> values, @NotNull Function<Object, Object> function) {
        // Values keep their order and count; the list is sized to the input up front.
        List<Object> result = new ArrayList<>(values.size());
        for (Object value : values) {
            result.add(function.apply(value));
        }
        return result;
    }
}
