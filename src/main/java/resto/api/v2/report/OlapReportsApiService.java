/*
 * Serves OLAP reports over a JSON REST API. It lists the columns of a report type, lists saved
 * presets, and builds reports either from a posted setting or from a stored preset. A posted
 * setting goes through checkCorrectness, then processDefaultValuesInFilters, then
 * transformValuesInFilters, which turns JSON filter values such as strings and numbers into the
 * Java types the engine compares against. OlapReportService.buildReport then runs inside
 * HibernateSession.exec. After building, values of DATE grouping fields are cut down to LocalDate,
 * and the report is wrapped so that its summary can be sorted for pretty-printed output. Stored
 * presets are deep-cloned before any change, and the only shared state is the three static type
 * sets.
 */
package resto.api.v2.report;

import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.api.v2.report.dto.OlapReportSettingDto;
import resto.api.v2.report.dto.OlapReportTypeDto;
import resto.back.accounting.TransactionType;
import resto.back.reports.olap.OlapReportColumn;
import resto.back.reports.olap.OlapReportService;
import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.engine.FieldFilterStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.FieldVisibility;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.back.reports.olap.engine.Report;
import resto.back.reports.olap.engine.ReportConfig;
import resto.back.reports.olap.engine.impl.AbstractFieldStrategy;
import resto.back.reports.olap.engine.impl.filter.FilterDateRangeCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterIncludeValuesCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterRangeCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterSingleValueCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterValuesSetCriteria;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.db.hibernate.HibernateSession;
import resto.utils.ColumnType;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

@Path("v2/reports/olap")
@Consumes("application/json; charset=UTF-8")
@Produces("application/json; charset=UTF-8")
public final class OlapReportsApiService {

    /**
     * Column types whose filter values arrive as constant names and are turned into enum constants
     * in transformValuesInFilters.
     */
    private static final EnumSet<ColumnType> LOCALIZABLE_TYPES = EnumSet.of(ColumnType.ENUM, ColumnType.OBJECT);
    /**
     * Column types whose filter values are turned into BigDecimal through their string form.
     */
    private static final EnumSet<ColumnType> BID_DECIMAL_TYPES = EnumSet.of(ColumnType.MONEY, ColumnType.PERCENT, ColumnType.AMOUNT);
    /**
     * Column types whose filter values, when given as strings, are parsed into Date from ISO date
     * or date-time text.
     */
    private static final EnumSet<ColumnType> DATE_TYPES = EnumSet.of(ColumnType.DATETIME, ColumnType.DATE, ColumnType.DATE_WITH_DAY, ColumnType.MONTH, ColumnType.YEAR);

    /**
     * Получение колонок, доступных для построения OLAP-отчёта указанного типа.
     *
     * @param reportType тип отчёта
     * @return колонки отчёта по их идентификаторам
     */
    @GET
    @Path("columns")
    public static Map<String, OlapReportColumn> getOlapColumns(@QueryParam("reportType") OlapReports reportType) {
        // A missing query parameter ends in NullPointerException with this message. Note that the
        // visibility level used here is HIDDEN, while checkCorrectness looks up columns with
        // DEPRECATED.
        Objects.requireNonNull(reportType, "Required parameter 'reportType' is not specified");
        return OlapReportService.getAvailableColumns(reportType, FieldVisibility.HIDDEN);
    }

    /**
     * Получение списка всех сохранённых пресетов для построения OLAP-отчётов.
     *
     * @return список пресетов OLAP-отчётов
     */
    @GET()
    @Path("presets")
    public static Collection<OlapReportSettingDto> getAllOlapPresets() {
        // Returns every non-deleted preset, with each single-value filter rewritten as an
        // include-values filter holding that one value.
        return collectAndPreparePresetsForJsonSerialization();
    }

    /**
     * Получение списка сохранённых пресетов OLAP-отчётов указанного типа.
     *
     * @param presetType тип отчёта
     * @return список пресетов OLAP-отчётов
     */
    @GET()
    @Path("presets/{presetType}")
    public static Collection<OlapReportSettingDto> getOlapPresetsByType(@PathParam("presetType") String presetType) {
        Objects.requireNonNull(presetType, "Required parameter 'presetType' is not specified");
        // All presets are loaded and then filtered in memory, so no query by type is issued; an
        // unknown type string fails inside OlapReportTypeDto.toDto.
        OlapReportTypeDto reportType = OlapReportTypeDto.toDto(presetType);
        return collectAndPreparePresetsForJsonSerialization().stream().filter(s -> s.getReportType() == reportType).collect(Collectors.toList());
    }

    /**
     * Builds a report from a posted setting; the DTO's build-summary flag decides whether the
     * summary part is computed.
     */
    @POST
    @Path("/")
    public static Report getOlapReport(OlapReportSettingDto dto) {
        OlapReportSetting setting = dto.convertToReportSetting();
        return getOlapReport(setting, dto.isBuildSummary());
    }

    /**
     * Mutates the given setting in place, because filter values are replaced inside its own
     * criteria objects. The steps run in a fixed order: validate, fill range defaults, convert
     * values, build, then adjust dates.
     */
    public static Report getOlapReport(final OlapReportSetting setting, final boolean buildSummary) {

        // Runs first so that an unknown or disallowed field fails with IllegalArgumentException
        // before any filter is touched.
        checkCorrectness(setting);

        // Fills missing inclusion flags on range filters so the engine always receives both flags
        // set.
        processDefaultValuesInFilters(setting);

        // Must run before buildReport because the engine expects typed values; for example, a
        // string on an ID field becomes a Guid here.
        transformValuesInFilters(setting);

        // The build runs inside HibernateSession.exec so the engine works within a session.
        Report report = HibernateSession.exec(() -> OlapReportService.buildReport(setting, buildSummary));

        ReportConfig reportConfig = OlapReportService.getOlapReportConfig(setting.getReportType());

        //noinspection unchecked
        Collection<FieldStrategy> fieldStrategies = reportConfig.getStrategies(FieldStrategy.class);

        // Collects the canonical ids of the DATE columns, whose values carry no meaningful time
        // part.
        Set<String> dateWithoutTimeFields = fieldStrategies.stream()
                .filter(f -> f.getColumnType() == ColumnType.DATE)
                .map(FieldStrategy::getCanonicalId)
                .collect(Collectors.toSet());

        // Dates are shrunk only when a DATE field is used for grouping in rows or in columns;
        // otherwise the rows stay as the engine returned them.
        if (!Collections.disjoint(dateWithoutTimeFields, setting.getGroupByRowFields()) ||
                !Collections.disjoint(dateWithoutTimeFields, setting.getGroupByColFields())) {

            // Replaces Date values with LocalDate in place, both in the data rows and in the
            // summary key maps.
            shrinkDatesForSerialization(dateWithoutTimeFields, report.getData());
            shrinkDatesForSerialization(dateWithoutTimeFields, report.getSummary().keySet());
        }

        return prepareReportForJsonSerialization(report);
    }

    @GET
    @Path("byPresetId/{presetId}")
    public static Report getOlapReportByPreset(@PathParam("presetId") Guid presetId,
                                               @QueryParam("summary") Boolean summary,
                                               @QueryParam("dateFrom") String dateFromStr,
                                               @QueryParam("dateTo") String dateToStr) {

        // EntityManager.get is expected to return null when no preset has this id; requireNonNull
        // then throws NullPointerException with the formatted message.
        OlapReportSetting olapPreset = RestoServiceLocator.get(EntityManager.class).get(OlapReportSetting.class, presetId);
        Objects.requireNonNull(olapPreset, String.format("Report preset with id=%s is not found", presetId));
        // A deleted preset fails with IllegalArgumentException naming the preset.
        Validate.isTrue(!olapPreset.isDeleted(), String.format("Cannot build report for deleted preset %s '%s'",presetId, olapPreset.getName()));

        // Works on a deep clone so that the filter put below never changes the loaded entity.
        OlapReportSetting presetCopy = XMLConverter.INSTANCE.deepClone(olapPreset, false);

        // Each bound is parsed on its own, so passing only dateFrom yields a range with an open
        // upper end.
        Date dateFrom = dateFromStr != null ? parseDate(dateFromStr) : null;
        Date dateTo = dateToStr != null ? parseDate(dateToStr) : null;

        if (dateFrom != null || dateTo != null) {
            // Replaces any saved filter on the report type's date field with a range that includes
            // dateFrom and excludes dateTo. Unlike the POST path, this path runs neither
            // checkCorrectness nor the filter value conversion.
            presetCopy.getFilters().put(olapPreset.getReportType().getDateOlapField(), new FilterDateRangeCriteria(dateFrom, true, dateTo, false));
        }

        // A missing summary parameter falls back to the server property for the default.
        final boolean actualBuildSummary = summary == null ? RestoServiceLocator.get(RestoProperties.class).getOlapBuildSummaryDefaultValue() : summary;

        Report report = HibernateSession.exec(() -> OlapReportService.buildReport(presetCopy, actualBuildSummary));

        return prepareReportForJsonSerialization(report);
    }

    private static List<OlapReportSettingDto> collectAndPreparePresetsForJsonSerialization() {
        // The presets are deep-cloned so that the filter rewriting below never reaches the stored
        // objects.
        List<OlapReportSetting> presets = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(OlapReportSetting.class);
        List<OlapReportSetting> presetsCopy = XMLConverter.INSTANCE.deepCloneParallel(presets, false);
        for (OlapReportSetting preset : presetsCopy) {
            Map<String, FilterCriteria<?>> filters = preset.getFilters();
            // Iterates over a copy of the map, so the puts into filters never happen while the
            // live map is being iterated.
            for (Map.Entry<String, FilterCriteria<?>> entry : new HashMap<>(filters).entrySet()) {
                FilterCriteria<?> filter = entry.getValue();
                if (filter instanceof FilterSingleValueCriteria) {
                    FilterSingleValueCriteria singleValueCriteria = (FilterSingleValueCriteria) filter;
                    // A single-value filter on X becomes an include-values filter whose only value
                    // is X, under the same field key.
                    FilterIncludeValuesCriteria includeValuesCriteria = new FilterIncludeValuesCriteria(singleValueCriteria.getValue());
                    filters.put(entry.getKey(), includeValuesCriteria);
                }
            }
        }
        return presetsCopy.stream().map(OlapReportSettingDto::new).collect(Collectors.toList());
    }

    /**
     * Wraps the report in an anonymous subclass that overrides getSummaryJson. The summary JSON is
     * computed once, when the wrapper is constructed.
     */
    private static Report prepareReportForJsonSerialization(Report report) {
        return new Report(report.getData(), report.getSummary()) {

            // This field initializer runs after the Report constructor has stored data and
            // summary, so getSummary() is already available to buildSummaryJson.
            private List<List<Map<String, Object>>> summaryJsonSorted = buildSummaryJson();

            @NotNull
            @Override
            public List<List<Map<String, Object>>> getSummaryJson() {
                return summaryJsonSorted;
            }

            @NotNull
            private List<List<Map<String, Object>>> buildSummaryJson() {
                // The summary is rebuilt only when pretty printing is enabled; otherwise the base
                // class output is returned unchanged.
                if (RestoServiceLocator.get(RestoProperties.class).isRestApiJsonPrettyPrintingEnabled()) {

                    // Each summary entry becomes a two-element list of key map then value map,
                    // both copied into TreeMap so their fields print sorted by name.
                    List<List<Map<String, Object>>> pairs = getSummary().entrySet().stream()
                            .map(e -> {
                                List<Map<String, Object>> pair = new ArrayList<>(2);
                                pair.add(new TreeMap<>(e.getKey()));
                                pair.add(new TreeMap<>(e.getValue()));

                                return pair;
                            })
                            .collect(Collectors.toList());

                    // Lists.partition splits the pairs into groups of two and addAll joins them
                    // again, so the list holds the same pairs in the same order before sorting.
                    List<List<List<Map<String, Object>>>> partition = new ArrayList<>(Lists.partition(pairs, 2));
                    pairs = new ArrayList<>();

                    partition.forEach(pairs::addAll);

                    // Sorts the pairs by their string form to give a stable order; a pair whose
                    // key prints as {A=1} comes before one printing as {B=1}.
                    pairs.sort((o1, o2) -> o1.toString().compareTo(o2.toString()));

                    return pairs;
                }
                return super.getSummaryJson();
            }
        };
    }

    /**
     * Проверяет настройки отчёта на корректность.
     *
     * @param settings настройки для построения OLAP-отчёта
     * @throws IllegalArgumentException в случае, если поле, по которому строится отчёт, не разрешено для построения из OLAP
     */
    public static void checkCorrectness(final OlapReportSetting settings) {
        // Columns are looked up with DEPRECATED visibility. Each of the four loops below throws
        // IllegalArgumentException at the first unknown or disallowed field, and empty lists pass.
        Map<String, OlapReportColumn> reportColumnMap = new HashMap<>(OlapReportService.getAvailableColumns(settings.getReportType(), FieldVisibility.DEPRECATED));

        for (String groupByRowField : settings.getGroupByRowFields()) {
            OlapReportColumn column = reportColumnMap.get(groupByRowField);
            if (column == null) {
                throw new IllegalArgumentException(String.format("Unknown OLAP field '%s'", groupByRowField));
            }
            if (!column.isGroupingAllowed()) {
                throw new IllegalArgumentException(String.format("Grouping is not allowed for field '%s'", groupByRowField));
            }
        }

        for (String groupByColField : settings.getGroupByColFields()) {
            OlapReportColumn column = reportColumnMap.get(groupByColField);
            if (column == null) {
                throw new IllegalArgumentException(String.format("Unknown OLAP field '%s'", groupByColField));
            }
            if (!column.isGroupingAllowed()) {
                throw new IllegalArgumentException(String.format("Grouping is not allowed for field '%s'", groupByColField));
            }
        }

        // Aggregate fields must allow aggregation rather than grouping.
        for (String aggregateField : settings.getAggregateFields()) {
            OlapReportColumn column = reportColumnMap.get(aggregateField);
            if (column == null) {
                throw new IllegalArgumentException(String.format("Unknown OLAP field '%s'", aggregateField));
            }
            if (!column.isAggregationAllowed()) {
                throw new IllegalArgumentException(String.format("Aggregation is not allowed for field '%s'", aggregateField));
            }
        }

        // Only the keys of the filter map are checked; the criteria values are checked later,
        // during conversion.
        for (String filterField : settings.getFilters().keySet()) {
            OlapReportColumn column = reportColumnMap.get(filterField);
            if (column == null) {
                throw new IllegalArgumentException(String.format("Unknown OLAP field '%s'", filterField));
            }
            if (!column.isFilteringAllowed()) {
                throw new IllegalArgumentException(String.format("Filtering is not allowed for field '%s'", filterField));
            }
        }
    }

    /**
     * Keys holding a Date are gathered first and replaced afterwards, so no put happens inside the
     * map's own forEach.
     */
    private static void shrinkDatesForSerialization(Set<String> dateWithoutTimeFields, Collection<Map<String, Object>> data) {
        final Set<String> fieldsToReplace = new HashSet<>();
        for (Map<String, Object> entry : data) {
            // The set is reused for each row and must be cleared so that keys from one row do not
            // carry into the next.
            fieldsToReplace.clear();
            entry.forEach((key, value) -> {
                if (dateWithoutTimeFields.contains(key) && value instanceof Date) {
                    fieldsToReplace.add(key);
                }
            });
            fieldsToReplace.forEach(f -> {
                Date value = (Date) entry.get(f);
                // A Timestamp is read through toLocalDateTime, which uses the JVM default zone;
                // any other Date goes through DateUtils.toLocalDate.
                if (value instanceof Timestamp) {
                    LocalDate localDate = ((Timestamp) value).toLocalDateTime().toLocalDate();
                    entry.put(f, localDate);
                } else {
                    final LocalDate localDate = DateUtils.toLocalDate(value);
                    entry.put(f, localDate);
                }
            });
        }
    }

    /**
     * Fields that have no filter or group strategy of a convertible type keep their filter values
     * untouched. Converted values are written back into the same criteria object, so the kind of
     * filter never changes.
     */
    public static void transformValuesInFilters(final OlapReportSetting settings) {
        ReportConfig reportConfig = OlapReportService.getOlapReportConfig(settings.getReportType());
        Collection<FieldStrategy> fieldStrategies = reportConfig.getStrategies(FieldStrategy.class);

        // When a canonical id has several strategies, this merge keeps a group strategy that comes
        // first, and otherwise keeps the later one; each of the maps below uses the same rule.
        Map<String, AbstractFieldStrategy> idParamMap = fieldStrategies.stream()
                .filter(fs -> (fs instanceof FieldFilterStrategy) || (fs instanceof FieldGroupStrategy))
                .filter(fs -> ColumnType.ID == fs.getColumnType())
                .collect(Collectors.toMap(FieldStrategy::getCanonicalId,
                        fs -> ((AbstractFieldStrategy) fs),
                        (u, v) -> u instanceof FieldGroupStrategy ? u : v));

        Map<String, AbstractFieldStrategy> idStringParamMap = fieldStrategies.stream()
                .filter(fs -> (fs instanceof FieldFilterStrategy) || (fs instanceof FieldGroupStrategy))
                .filter(fs -> ColumnType.ID_STRING == fs.getColumnType())
                .collect(Collectors.toMap(FieldStrategy::getCanonicalId,
                        fs -> ((AbstractFieldStrategy) fs),
                        (u, v) -> u instanceof FieldGroupStrategy ? u : v));

        Map<String, AbstractFieldStrategy> enumParamMap = fieldStrategies.stream()
                .filter(fs -> (fs instanceof FieldFilterStrategy) || (fs instanceof FieldGroupStrategy))
                .filter(fs -> LOCALIZABLE_TYPES.contains(fs.getColumnType()))
                .collect(Collectors.toMap(FieldStrategy::getCanonicalId,
                        fs -> ((AbstractFieldStrategy) fs),
                        (u, v) -> u instanceof FieldGroupStrategy ? u : v));

        Map<String, AbstractFieldStrategy> decimalParamMap = fieldStrategies.stream()
                .filter(fs -> (fs instanceof FieldFilterStrategy) || (fs instanceof FieldGroupStrategy))
                .filter(fs -> BID_DECIMAL_TYPES.contains(fs.getColumnType()))
                .collect(Collectors.toMap(FieldStrategy::getCanonicalId,
                        fs -> ((AbstractFieldStrategy) fs),
                        (u, v) -> u instanceof FieldGroupStrategy ? u : v));

        Map<String, AbstractFieldStrategy> dateParamMap = fieldStrategies.stream()
                .filter(fs -> (fs instanceof FieldFilterStrategy) || (fs instanceof FieldGroupStrategy))
                .filter(fs -> DATE_TYPES.contains(fs.getColumnType()))
                .collect(Collectors.toMap(FieldStrategy::getCanonicalId,
                        fs -> ((AbstractFieldStrategy) fs),
                        (u, v) -> u instanceof FieldGroupStrategy ? u : v));

        // Reads raw values into a collection. A value-set gives all its values, a single value
        // gives a one-element list, and a range gives [from, to], where an open bound is null. Any
        // other criteria type throws IllegalArgumentException.
        Function<FilterCriteria<?>, Collection> valuesGetter = t -> {
            if (t instanceof FilterValuesSetCriteria) {
                return ((FilterValuesSetCriteria) t).getValues();
            } else if (t instanceof FilterSingleValueCriteria) {
                return Collections.singletonList(((FilterSingleValueCriteria) t).getValue());
            } else if (t instanceof FilterRangeCriteria) {
                FilterRangeCriteria rangeCriteria = (FilterRangeCriteria) t;
                return Arrays.asList(rangeCriteria.getFrom(), rangeCriteria.getTo());
            } else {
                throw new IllegalArgumentException();
            }
        };

        for (Map.Entry<String, FilterCriteria<?>> e : settings.getFilters().entrySet()) {
            String fieldId = e.getKey();
            FilterCriteria<?> filterCriteria = e.getValue();

            // Stays null when the field needs no conversion, which skips the write-back below.
            Stream<Object> transformedStream = null;

            // The maps are checked in a fixed order, ID first, so the first map that holds the
            // field decides the conversion.
            if (idParamMap.containsKey(fieldId)) {
                // Each value is parsed as a Guid from its string form; null values stay null, for
                // example an open range bound.
                transformedStream = valuesGetter.apply(filterCriteria).stream().map(t -> t != null ? Guid.parseUUID(t.toString()) : null);
            } else if (idStringParamMap.containsKey(fieldId)) {
                // ID_STRING values must already be strings and are lowercased, so "ABC" becomes
                // "abc".
                transformedStream = valuesGetter.apply(filterCriteria).stream().map(t -> t != null ? ((String) t).toLowerCase() : null);
            } else if (enumParamMap.containsKey(fieldId)) {
                AbstractFieldStrategy strategy = enumParamMap.get(fieldId);
                final Class enumClass;
                // ENUM uses the strategy's enum class. OBJECT is accepted only for the field
                // TransactionType.Code, and any other OBJECT field fails with
                // IllegalArgumentException.
                switch (strategy.getColumnType()) {
                    case ENUM:
                        enumClass = Objects.requireNonNull(strategy.getEnumClass());
                        break;
                    case OBJECT:
                        Validate.isTrue("TransactionType.Code".equals(fieldId), String.format("Filtering is not yet supported for field %s",fieldId));
                        enumClass = TransactionType.class;
                        break;
                    default:
                        throw new IllegalStateException("Unhandled column type for filter values replacement: " + strategy.getColumnType());
                }
                // Enum.valueOf throws IllegalArgumentException when a name matches no constant.
                transformedStream = valuesGetter.apply(filterCriteria).stream().map(t -> t != null ? Enum.valueOf(enumClass, (String) t) : null);
                if (strategy.getColumnType() == ColumnType.OBJECT) {
                    Function readFunction = t -> Objects.requireNonNull(strategy.getReadFunction()).apply(t);
                    transformedStream = transformedStream.map(readFunction::apply);
                }
            } else if (decimalParamMap.containsKey(fieldId)) {
                // Uses the string form, so both JSON numbers and numeric strings become BigDecimal
                // through DecimalUtils.
                transformedStream = valuesGetter.apply(filterCriteria).stream().map(t -> t != null ? DecimalUtils.newBigDecimal(t.toString()) : null);
            } else if (dateParamMap.containsKey(fieldId)) {
                // A Date passes through unchanged. A string of exactly 10 characters, such as
                // yyyy-MM-dd, is read as an ISO date at the start of its day; any other string
                // must be an ISO local date-time with a T separator.
                transformedStream = valuesGetter.apply(filterCriteria).stream().map(t -> {
                    if (t != null) {
                        if (t instanceof Date) {
                            return t;
                        }
                        String dateStr = (String) t;
                        if (dateStr.length() == 10) {
                            return DateUtils.toDate(LocalDate.parse(dateStr, DateTimeFormatter.ISO_LOCAL_DATE));
                        } else {
                            return DateUtils.toDate(LocalDateTime.parse(dateStr, DateTimeFormatter.ISO_LOCAL_DATE_TIME));
                        }
                    } else {
                        return null;
                    }
                });
            }

            if (transformedStream != null) {
                List<Object> transformedValues = transformedStream.collect(Collectors.toList());

                // Conversion results are written back in the order valuesGetter produced them.
                if (filterCriteria instanceof FilterValuesSetCriteria) {
                    FilterValuesSetCriteria setCriteria = (FilterValuesSetCriteria) filterCriteria;
                    setCriteria.setValues(transformedValues);
                } else if (filterCriteria instanceof FilterSingleValueCriteria) {
                    FilterSingleValueCriteria singleValueCriteria = (FilterSingleValueCriteria) filterCriteria;
                    // A single-value filter produced exactly one value, so index 0 is that value.
                    singleValueCriteria.setValue(transformedValues.get(0));
                } else if (filterCriteria instanceof FilterRangeCriteria) {
                    FilterRangeCriteria rangeCriteria = (FilterRangeCriteria) filterCriteria;
                    // Index 0 is the lower bound and index 1 the upper, matching the [from, to]
                    // order of valuesGetter.
                    rangeCriteria.setFrom((Comparable) transformedValues.get(0));
                    rangeCriteria.setTo((Comparable) transformedValues.get(1));
                } else {
                    throw new IllegalStateException("Unsupported filter type: " + filterCriteria.getClass().getSimpleName());
                }
            }
        }
    }

    public static Date parseDate(String dateStr){
        // Delegates to DateUtils.parseIsoDate; used for the dateFrom and dateTo parameters of the
        // preset endpoint.
        return DateUtils.parseIsoDate(dateStr);
    }

    /**
     * A range missing its flags becomes half-open, including the low end and excluding the high
     * end, the same shape as the range built in getOlapReportByPreset. Flags that are already set
     * are kept, and other criteria types are left alone.
     */
    private static void processDefaultValuesInFilters(OlapReportSetting settings) {
        for (FilterCriteria<?> filterCriteria : settings.getFilters().values()) {
            if (filterCriteria instanceof FilterRangeCriteria) {
                FilterRangeCriteria rangeCriteria = (FilterRangeCriteria) filterCriteria;
                if (rangeCriteria.getIncludeLow() == null) {
                    rangeCriteria.setIncludeLow(true);
                }
                if (rangeCriteria.getIncludeHigh() == null) {
                    rangeCriteria.setIncludeHigh(false);
                }
            }
        }
    }
}
