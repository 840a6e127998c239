/*
 * Serves OLAP reports as a remote service. It describes the columns a report type offers, builds
 * one or several reports from the requested grouping, aggregation and filter fields, lists
 * distinct field values, and reads and saves report presets. Column metadata comes from the field
 * strategies in the report's ReportConfig, combined with localized captions and tag names. The
 * public build operations check permissions, merge in department filters and pick the summary
 * default before handing off to doBuildReport. doBuildReport turns field ids into strategies
 * through createReport, attaches the filters, validates the date-filter width and calls
 * ReportBuilder.build. Presets are read and written through EntityManager, and the session user
 * decides which presets are visible and writable.
 */
package resto.back.reports.olap;

import com.google.common.base.Functions;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.NamedThreadFactory;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.reports.olap.engine.FieldAggregationStrategy;
import resto.back.reports.olap.engine.FieldFilterStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.FieldVisibility;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.back.reports.olap.engine.Report;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.ReportConfig;
import resto.back.reports.olap.engine.Tag;
import resto.back.reports.olap.localization.OlapReportLocalizationHelper;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.core.threadpool.ActivityExecutors;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.front.User;
import resto.localization.MessageSourceAdapter;
import resto.monitoring.activity.RequestInfo;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.Exceptions;
import resto.utils.Named;
import resto.utils.collect.ComparatorUtil;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "olapReport")
public class OlapReportService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * The message key for a tag caption is this prefix followed by the tag id;
     * getAvailableTagNamesByIds uses it.
     */
    public static final String TAG_RESOURCE_PREFIX = "OlapTag_";
    private static final String PRESET_RESOURCE_PREFIX = "OlapReportSettings_";

    /**
     * Shared between threads. MapMaker.makeMap with no options set yields a concurrent map that
     * compares keys by equals.
     */
    public static final ConcurrentMap<ReportBuilder, RequestInfo> REPORT_BUILDER_CALL_INFO_MAP = new MapMaker().makeMap();

    /**
     * A scheduled pool of three threads, created by a multi-daemon factory under the
     * "OlapInterrupter" name.
     */
    public static final ScheduledExecutorService WAITER_EXECUTOR_SERVICE =
            ActivityExecutors.newScheduledThreadPoolExecutor(3, NamedThreadFactory.multiDaemon("OlapInterrupter"));

    /**
     * Each report type's ReportConfig is a service registered under that type's report id, and
     * every column and build path looks it up here.
     */
    public static ReportConfig getOlapReportConfig(OlapReports reportId) {
        return RestoServiceLocator.getInstance().getService(ReportConfig.class, reportId.getReportId());
    }

    @NotTransacted
    public static Map<String, OlapReportColumn> getReportColumns(OlapReports reportId,
            final FieldVisibility minVisibility) {
        final ReportConfig reportConfig = getOlapReportConfig(reportId);

        // Cтратегии для полей
        final Collection<FieldStrategy> fieldStrategies = reportConfig.getStrategies(FieldStrategy.class);

        //Возвращаемый список объектов OlapReportColumn
        final Map<String, OlapReportColumn> reportColumnsMap = new HashMap<>();

        final MessageSourceAdapter messageAdapter = RestoServiceLocator.get(MessageSourceAdapter.class);

        final Map<Tag, String> availableTagNames = getAvailableTagNamesByIds(messageAdapter);

        // Strategies whose visibility is below minVisibility add nothing, so their fields never
        // appear as columns.
        for (FieldStrategy<?, ?> strategy : fieldStrategies) {
            if (strategy.getVisibility().isAtLeast(minVisibility)) {
                String name = getOlapFieldName(reportId, strategy, messageAdapter);
                // получаем идентификатор стратегии
                String strategyId = strategy.getCanonicalId();

                // ищем колонку по идентификатору
                OlapReportColumn column = reportColumnsMap.get(strategyId);

                // если колонки по идентификатору нет
                // создадим её
                if (column == null) {
                    column = new OlapReportColumn(name);
                    reportColumnsMap.put(strategyId, column);
                }

                // Every merged strategy overwrites this flag, so the strategy processed last
                // decides the deprecated mark.
                column.setDeprecated(strategy.getVisibility().isDeprecated());
                // если стратегия агрегации или
                // стратегия группировки
                // то нужно задать имя и тип колонки
                if (strategy instanceof FieldGroupStrategy || strategy instanceof FieldAggregationStrategy) {
                    // The column was created with the name of whichever strategy came first; a
                    // group or aggregation strategy's name replaces it, since a calculable caption
                    // can differ per strategy.
                    column.setName(name);
                    // получаем тип колонки
                    column.setType(strategy.getColumnType());

                    // проверяем - это стратегия группировки?
                    // если да, то группировка разрешена
                    if (strategy instanceof FieldGroupStrategy) {
                        column.setGroupingAllowed(true);
                    } else {
                        // иначе агрегация разрешена
                        column.setAggregationAllowed(true);
                    }
                }

                // фильтрация по колонкам разрешена в том случае если подключена
                // стратегия фильтрации или стратегия группировки
                if (strategy instanceof FieldFilterStrategy || strategy instanceof FieldGroupStrategy) {
                    // A group strategy alone also enables filtering, even when the field has no
                    // filter strategy.
                    column.setFilteringAllowed(true);
                }

                // добавляем тэги
                for (Tag tag : strategy.getTags()) {
                    // не добавляем тег, если он не имеет имени
                    if (availableTagNames.containsKey(tag)) {
                        column.addTag(availableTagNames.get(tag));
                    }
                }
            }
        }

        // A HashMap has no defined order; getAvailableColumns sorts it by caption.
        return reportColumnsMap;
    }

    @Op
    @NotTransacted
    public static Map<String, OlapReportColumn> getAvailableColumns(@Arg("olapReportType") OlapReports reportId) {
        // The property holds an enum constant name, and valueOf throws IllegalArgumentException
        // for any text that matches no constant.
        FieldVisibility fieldVisibility = FieldVisibility.valueOf(RestoServiceLocator.get(RestoProperties.class).getBackOfficeOlapFieldVisibility());
        return getAvailableColumns(reportId, fieldVisibility);
    }

    public static Map<String, OlapReportColumn> getAvailableColumns(OlapReports reportId, final FieldVisibility minVisibility) {
        final Map<String, OlapReportColumn> reportColumnsMap = getReportColumns(reportId, minVisibility);
        // Keys are sorted by translated column name, with null names first. Ties fall back to the
        // key itself, so two columns with the same caption are both kept instead of one replacing
        // the other.
        final TreeMap<String, OlapReportColumn> result = new TreeMap<>((o1, o2) -> {
            try {
                int compareTranslated = ComparatorUtil.<String>naturalNullsFirst().compare(reportColumnsMap.get(o1).getName(),
                        reportColumnsMap.get(o2).getName());
                if (compareTranslated != 0) {
                    return compareTranslated;
                }
            } catch (NullPointerException e) {
                // Names o1 when it is the key without a column; otherwise o2 must be the missing
                // one.
                String field = reportColumnsMap.get(o1) == null ? o1 : o2;
                throw RestoException.wrap(e).format("Column '%s' is not available in specified visibility mode: '%s'", field, minVisibility);
            }
            return ComparatorUtil.<String>naturalNullsFirst().compare(o1, o2);
        });
        result.putAll(reportColumnsMap);
        return result;
    }

    @Nullable
    public static String getVisibleName(@NotNull OlapReports olapReportType, @NotNull FieldStrategy<?, ?> strategy,
            @NotNull MessageSourceAdapter messageAdapter) {
        // Strategies below DEPRECATED visibility get null instead of a name, so callers can tell
        // that the field is hidden.
        return strategy.getVisibility().isAtLeast(FieldVisibility.DEPRECATED) ? getOlapFieldName(olapReportType, strategy,
                messageAdapter) : null;
    }

    public static String getOlapFieldName(OlapReports olapReportType, FieldStrategy<?, ?> strategy,
            MessageSourceAdapter messageAdapter) {
        String name = null;
        String calculatableCaption = strategy.getCalculableCaption();
        // A non-blank calculable caption always wins. Otherwise the message key is
        // "<reportId>_<canonicalId>"; a report id SALES with canonical id Amount looks up
        // SALES_Amount.
        if (StringUtils.hasText(calculatableCaption)) {
            name = calculatableCaption;
        } else {
            name = messageAdapter.getMessage(String.format("%s_%s", olapReportType.getReportId(),
                    strategy.getCanonicalId()));
        }
        return name;
    }

    private static Map<Tag, String> getAvailableTagNamesByIds(MessageSourceAdapter messageAdapter) {
        Map<Tag, String> availableTagNames = Maps.newHashMap();
        // Every registered Tag bean is considered. Tags whose message is blank or missing are left
        // out, and getReportColumns skips them too.
        Map<String, Tag> allTags = RestoServiceLocator.getInstance().getServices(Tag.class);
        for (Tag tag : allTags.values()) {
            String tagName = messageAdapter.<String>getMessage(TAG_RESOURCE_PREFIX + tag.getId());
            if (StringUtils.hasText(tagName)) {
                availableTagNames.put(tag, tagName);
            }
        }
        return availableTagNames;
    }

    private static ReportBuilder createReport(OlapReports reportType, boolean buildSummary,
            Collection<String> groupByRowFields, Collection<String> groupByColFields,
            Collection<String> aggregateFields) {
        ReportConfig reportConfig = getOlapReportConfig(reportType);

        // Both maps are keyed by strategy id, so the requested field names are resolved by plain
        // lookup.
        Map<String, FieldGroupStrategy> groupStrategyMap = reportConfig.getStrategiesMap(FieldGroupStrategy.class);
        Map<String, FieldAggregationStrategy> agrStrategyMap = reportConfig.getStrategiesMap(FieldAggregationStrategy.class);

        return new ReportBuilder(
                reportType,
                reportConfig, buildSummary, getStrategies(groupStrategyMap, groupByRowFields),
                getStrategies(groupStrategyMap, groupByColFields),
                getStrategies(agrStrategyMap, aggregateFields)
        );
    }

    private static <T> Collection<T> getStrategies(Map<String, T> strategyMap, Collection<String> names) {
        // Unknown names map to null and are filtered out, so they are dropped silently and the
        // known ones keep their requested order. Collections2 returns live views that are
        // recomputed on each iteration over names.
        return Collections2.filter(Collections2.transform(names, Functions.forMap(strategyMap, null)), Predicates.notNull());
    }

    @SuppressWarnings("rawtypes")
    @Op
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    @UsesDB(requiresSync = false)
    @NotNull
    public static Report buildReport(@Arg("olapReportType") OlapReports olapReportType,
            @Arg("buildSummary") @Nullable Boolean buildSummary,
            @Arg("groupByRowFields") Collection<String> groupByRowFields,
            @Arg("groupByColFields") Collection<String> groupByColFields,
            @Arg("aggregateFields") Collection<String> aggregateFields,
            @Arg("filters") Map<String, FilterCriteria<?>> filters) {
        // Проверяем разрешения для типа отчёта
        olapReportType.checkPermission();
        // Для пользователей из определенной группы, при наличии соответствующего разрешения, фильтруем все заказы по
        // привязанным к пользователю департаментам и накладываем как фильтр на запрашиваемый ОЛАП отчёт
        filters = OlapPermissionsHelper.applyDepartmentPermissionFilters(filters);
        // Если buildSummary не задан, берём дефолтное значение из свойств
        boolean actualBuildSummary = buildSummary == null ? RestoServiceLocator.get(RestoProperties.class)
                .getOlapBuildSummaryDefaultValue()
                : buildSummary;
        // Steps run in order: permission check, then department filters, then the summary default.
        // doBuildReport receives the caller's field collections unchanged.
        return doBuildReport(olapReportType, actualBuildSummary, groupByRowFields, groupByColFields,
                aggregateFields, filters);
    }

    @SuppressWarnings("rawtypes")
    @Op
    @UsesDB(requiresSync = false)
    @NotNull
    @IgnoreUsageCheck("Планируется использование метода в REST API")
    public static Report buildReportLocalized(@Arg("olapReportType") OlapReports olapReportType,
            @Arg("buildSummary") @Nullable Boolean buildSummary,
            @Arg("groupByRowFields") @Nullable Collection<String> groupByRowFields,
            @Arg("groupByColFields") Collection<String> groupByColFields,
            @Arg("aggregateFields") Collection<String> aggregateFields,
            @Arg("filters") Map<String, FilterCriteria<?>> filters) {
        // Проверяем разрешения для типа отчёта
        olapReportType.checkPermission();
        // Для пользователей из определенной группы, при наличии соответствующего разрешения, фильтруем все заказы по
        // привязанным к пользователю отделам и накладываем как фильтр на запрашиваемый ОЛАП отчёт
        filters = OlapPermissionsHelper.applyDepartmentPermissionFilters(filters);
        // Преобразуем значения фильтров, пришедшие в виде локализованных идентификаторов, в объекты, с которыми
        // работает ОЛАП отчет
        filters = OlapReportLocalizationHelper.parseFilterValues(olapReportType, filters);
        // Если buildSummary не задан, берём дефолтное значение из свойств
        boolean actualBuildSummary = buildSummary == null ? RestoServiceLocator.get(RestoProperties.class)
                .getOlapBuildSummaryDefaultValue() : buildSummary;
        // Only a null row-field collection is replaced here. Column and aggregate fields are
        // passed as given, and doBuildReport calls removeAll on them.
        Report report = doBuildReport(olapReportType, actualBuildSummary,
                groupByRowFields == null ? Collections.<String>emptySet() : groupByRowFields, groupByColFields,
                aggregateFields, filters);
        // Подготавливаем данные отчета к предоставлению клиенту
        OlapReportLocalizationHelper.formatReportData(report);
        return report;
    }

    public static Report doBuildReport(OlapReports olapReportType, boolean buildSummary,
            Collection<String> groupByRowFields, Collection<String> groupByColFields,
            Collection<String> aggregateFields, Map<String, FilterCriteria<?>> filters) {
        // Mutates the caller's aggregate collection, so that collection must be modifiable. Fields
        // also used for rows or columns are removed so that none is both grouped and aggregated;
        // aggregate {A,B} with rows {A} leaves {B}.
        aggregateFields.removeAll(groupByRowFields);
        aggregateFields.removeAll(groupByColFields);

        // Создаём построитель отчёта и добавляем в него фильтры
        ReportBuilder report = createReport(olapReportType, buildSummary, groupByRowFields, groupByColFields, aggregateFields);
        // Filters must be attached before the date-interval widths are resolved below, because
        // those widths are computed from the added filters.
        addFiltersToReport(report, filters);

        // true counts only indexed days and false counts all days. Both values go into the log
        // text, but only the indexed count is passed on to validateFilters.
        int indexedDayCount = report.resolveMaxDateFiltersIntervalWidth(true);
        int maxDayCount = report.resolveMaxDateFiltersIntervalWidth(false);
        String olapDescription = String.format("olapReportType=%s, buildSummary=%s, groupByRowFields=%s, "
                        + "groupByColFields=%s, aggregateFields=%s,filters=%s, indexedDayCount=%d, maxDayCount=%d",
                olapReportType, buildSummary, groupByRowFields, groupByColFields, aggregateFields, filters, indexedDayCount,
                maxDayCount);
        // Validation runs before the build and receives the full request description for its
        // messages.
        report.validateFilters(olapReportType, olapDescription, indexedDayCount);
        LOG.info(String.format("Invoking OLAP method OlapReportService.doBuildReport {%s}", olapDescription));

        return report.build();
    }

    private static void logWarnOlapReportRejected(String property, OlapReports olapReportType, boolean buildSummary,
            Collection<String> groupByRowFields, Collection<String> groupByColFields,
            Collection<String> aggregateFields, Map<String, FilterCriteria<?>> filters,
            int indexedDayCount, int maxDayCount) {
        // The warning carries the name of the rejecting property, followed by every request
        // parameter and both day counts.
        LOG.warn
                .format("OLAP query has been rejected because '%s' option is enabled. "
                                + "{olapReportType=%s, buildSummary=%s, groupByRowFields=%s, groupByColFields=%s, "
                                + "aggregateFields=%s, filters=%s, indexedDayCount=%d, maxDayCount=%d}",
                        property,
                        olapReportType, buildSummary, groupByRowFields, groupByColFields, aggregateFields, filters,
                        indexedDayCount, maxDayCount);
    }

    /**
     * Построение нескольких отчётов по их настройкам.
     *
     * @param reportsSettings список настроек отчётов.
     * @return список построенных отчётов, соответствует заданным настройкам.
     */
    @SuppressWarnings("rawtypes")
    @Op
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    @UsesDB
    public static List<Report> buildReports(@Arg("reportsSettings") Collection<ByValue<OlapReportSetting>> reportsSettings,
            @Arg("buildSummary") @Nullable Boolean buildSummary) {
        // Если buildSummary не задан, берём дефолтное значение из свойств
        boolean actualBuildSummary = buildSummary == null ? RestoServiceLocator.get(RestoProperties.class)
                .getOlapBuildSummaryDefaultValue() : buildSummary;

        // строим и возвращаем отчёты
        List<Report> reports = reportsSettings.stream()
                .filter(Objects::nonNull)
                .map(ByValue::value)
                .map(s -> buildReport(s, actualBuildSummary))
                .collect(Collectors.toList());
        // The reports follow the input order with null settings skipped. All of them share one
        // summary flag, and each goes through the full buildReport with its permission check.
        return reports;
    }

    /**
     * Построение отчёта по его настройкам.
     *
     * @param reportSetting настройки отчёта.
     * @return отчёт, соответствующий заданным настройкам.
     */
    public static Report buildReport(OlapReportSetting reportSetting, boolean buildSummary) {
        // Delegates to the operation that checks permissions, so every preset build still gets the
        // permission check and department filtering.
        return buildReport(reportSetting.getReportType(), buildSummary, reportSetting.getGroupByRowFields(),
                reportSetting.getGroupByColFields(), reportSetting.getAggregateFields(),
                reportSetting.getFilters());
    }

    /**
     * Добавляет в отчёт фильтры.
     *
     * @param report  отчтёт
     * @param filters фильтры
     */
    private static void addFiltersToReport(@NotNull ReportBuilder report,
            @Nullable Map<String, FilterCriteria<?>> filters) {
        // A null map means no filters. Unknown filter ids are logged and skipped instead of
        // failing the whole report.
        if (filters != null) {
            Map<String, FieldFilterStrategy> filterStrategyMap = report.getReportConfig().getStrategiesMap(
                    FieldFilterStrategy.class);
            for (Map.Entry<String, FilterCriteria<?>> filterEntry : filters.entrySet()) {
                String filterStrategyId = filterEntry.getKey();
                FieldFilterStrategy strategy = filterStrategyMap.get(filterStrategyId);
                if (strategy != null) {
                    report.addFilter(strategy, filterEntry.getValue());
                } else {
                    LOG.error.format("Filtering strategy not found, filter ignored: %s", filterStrategyId);
                }
            }
        }
    }

    @Op
    @UsesDB(requiresSync = false)
    public static Map<String, Collection<Object>> uniqueValues(
            @Arg("olapReportType") OlapReports olapReportType,
            @Arg("fields") Collection<String> fields,
            @Arg("filters") @Nullable Map<String, FilterCriteria<?>> filters) {
        // Проверяем разрешения для типа отчёта
        olapReportType.checkPermission();
        // Для пользователей из определенной группы, при наличии соответствующего разрешения, фильтруем все заказы по
        // привязанным к пользователю отделам и накладываем как фильтр на запрашиваемый ОЛАП отчёт
        filters = OlapPermissionsHelper.applyDepartmentPermissionFilters(
                filters == null ? new HashMap<String, FilterCriteria<?>>() : filters);
        // Unique values need only the requested fields as row groups, with no columns, no
        // aggregates and no summary. Before this call, a null filter map was replaced with an
        // empty HashMap ahead of the department filters.
        ReportBuilder report = createReport(olapReportType, false, fields, Collections.emptySet(),
                Collections.emptySet());
        addFiltersToReport(report, filters);
        return report.uniqueValues();
    }

    /**
     * Получить актуальный набор уникальных значений полей
     */
    @SuppressWarnings("unchecked")
    @Op
    @UsesDB(requiresSync = false)
    @NotNull
    public static Map<String, Collection<Object>> actualUniqueValues(
            @Arg("olapReportType") OlapReports olapReportType,
            @Arg("fields") Collection<String> fields,
            @Arg("filters") Map<String, FilterCriteria<?>> filters) {

        // Проверяем разрешения для типа отчёта
        olapReportType.checkPermission();
        // Unlike uniqueValues, an empty filter map is refused. A stack trace is logged and an
        // empty map returned rather than scanning everything.
        if (filters.isEmpty()) {
            RestoException re = RestoException.format("Problem request to build a report without filters: "
                    + "type=%s, fields=%s", olapReportType, fields);
            LOG.warn.stacktrace(re);
            return Collections.<String, Collection<Object>>emptyMap();
        }

        // The builder is created before the department filters are merged; every filter is
        // attached together at addFiltersToReport below.
        ReportBuilder report = createReport(olapReportType, false, fields, Collections.<String>emptySet(),
                Collections.<String>emptySet());

        // Для пользователей из определенной группы, при наличии соответствующего разрешения, фильтруем все заказы по
        // привязанным к пользователю отделам и накладываем как фильтр на запрашиваемый ОЛАП отчёт
        filters = OlapPermissionsHelper.applyDepartmentPermissionFilters(filters);

        addFiltersToReport(report, filters);
        // запрет извлечения actualUniqueValues для дней не из индекса
        String enabledValue = RestoServiceLocator.get(RestoProperties.class).getPropertyOptional("olap-actual-unique"
                        + "-values-enabled", RestoProperties.PropertyType.STRING, "true");
        // Property values: "true" means no limit, "false" allows zero indexed days, and any other
        // value is parsed as a maximum day count. With "7", up to 7 indexed days are served and 8
        // returns an empty map. A negative count is refused too, and non-numeric text makes
        // parseInt throw NumberFormatException.
        if (!"true".equals(enabledValue)) {
            int allowedIndexedDayCount = "false".equals(enabledValue) ? 0 : Integer.parseInt(enabledValue);
            int indexedDayCount = report.resolveMaxDateFiltersIntervalWidth(true);
            if (indexedDayCount > allowedIndexedDayCount || indexedDayCount < 0) {
                LOG.warn(String.format("Not calculating actual unique values (olap-actual-unique-values-enabled=%s) for: "
                                + "type=%s, fields=%s, indexedDayCount=%d",
                        enabledValue, olapReportType, fields, indexedDayCount));
                return Collections.<String, Collection<Object>>emptyMap();
            }
        }

        return report.retrieveActualUniqueValues();
    }

    public static Collection<OlapReportSetting> getPresets(final OlapReports olapReportType) {
        //Возвращаемый результат
        Collection<OlapReportSetting> filteredPresets;

        // Every preset that is not deleted is loaded, and the filtering below happens in memory.
        Collection<OlapReportSetting> allPresets = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy
                (OlapReportSetting.class);

        // Presets that Named.COMPARATOR treats as equal collapse into one entry, and the first one
        // added is kept.
        filteredPresets = new TreeSet<>(Named.COMPARATOR);

        final User user = TerminalSessionImpl.getUserSafe();

        for (OlapReportSetting preset : allPresets) {
            // A preset is kept when it belongs to the requested type, has a non-blank name, and is
            // shared, has no owner or is owned by the session user.
            if (olapReportType == preset.getReportType() && StringUtils.hasText(preset.getName())
                    && (preset.isShared() || preset.getOwner() == null || preset.getOwner().equals(user))) {

                filteredPresets.add(preset);
            }
        }
        return filteredPresets;
    }

    @Op
    public static void saveOrUpdateOlapReportPreset(@Arg("preset") ByValue<OlapReportSetting> presetByValue) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        OlapReportSetting preset = presetByValue.value();
        // A preset is treated as new when no stored entity has its id.
        OlapReportSetting existingPreset = entityManager.get(OlapReportSetting.class, preset.getId());
        // Once a preset is stored, its system name can never change, not even from or to null.
        if (existingPreset != null && !Objects.equals(existingPreset.getSystemName(), preset.getSystemName())) {
            throw Exceptions.illegalArgument("Changing of preset's system name is not allowed (%s -> %s)", existingPreset.getSystemName(), preset.getSystemName());
        }
        // A stored private preset with an owner can be overwritten only by that owner. Shared or
        // ownerless presets can be written by any user.
        if (existingPreset != null && !existingPreset.isShared() && existingPreset.getOwner() != null
                && !existingPreset.getOwner().equals(TerminalSessionImpl.getUserSafe())) {
            throw Exceptions.illegalArgument("Preset belongs to another user (%s)", preset.getId());
        }
        // New presets must have a null system name. Only stored presets that already have one keep
        // it, through the rule above.
        if (existingPreset == null && preset.getSystemName() != null) {
            throw Exceptions.illegalArgument("User defined preset can't have a system name (%s)", preset.getSystemName());
        }

        // Runs only after all three checks pass; any failure throws before anything is saved.
        entityManager.mergeSaveOrUpdate(preset);
    }
}
