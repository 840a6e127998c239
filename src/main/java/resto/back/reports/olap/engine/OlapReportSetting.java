/*
 * Persisted record of one saved OLAP report layout: the report type, the row and column grouping
 * field lists, the aggregation field list, filters keyed by field name, an optional owner, a
 * sharing flag (true by default) and an optional system name. The reportType-only constructor
 * keeps the immutable empty collections from the field initializers. The user and system
 * constructors delegate to the full constructor with fresh mutable collections and differ only in
 * how the name is built. Getters and setters hand over the stored references without copying, so
 * callers that change a returned list change the setting itself.
 */
package resto.back.reports.olap.engine;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.OlapReports;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.User;
import resto.localization.LocalizedMessages;

/**
 * Запись настройки отчета
 */
@SuppressWarnings("UnusedDeclaration")
@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields("reportId")
public class OlapReportSetting extends LocalizableNamePersistedEntity {

    /**
     * @deprecated Устаревшее поле
     */
    @DefaultNull
    @Deprecated
    @Nullable
    private String reportId;

    /**
     * Тип отчета
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private OlapReports reportType;

    /**
     * Наименование системной OLAP-настройки для навешивания на отчет
     */
    @DefaultNull
    @Nullable
    private String systemName;

    /**
     * Поля группировки строк
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<String> groupByRowFields = Collections.emptyList();

    /**
     * Поля группировки столбцов
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<String> groupByColFields = Collections.emptyList();

    /**
     * Поля агрегации
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<String> aggregateFields = Collections.emptyList();

    /**
     * Фильтры
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<String, FilterCriteria<?>> filters = Collections.emptyMap();

    /**
     * Владелец настройки
     */
    @DefaultNull
    @Nullable
    private User owner;

    /**
     * Флаг общедоступности настройки
     */
    @DefaultBool(true)
    private boolean isShared = true;

    /**
     * No-argument constructor carrying the ConstructorWithoutArgs marker; it leaves reportType
     * null, so getReportType can return null on such an instance until the field is filled despite
     * its NotNull annotation.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected OlapReportSetting() {
        reportType = null;
    }

    /**
     * Gets a new id from Guid.next() and an empty name; the grouping, aggregation and filter
     * collections stay as Collections.emptyList/emptyMap, so adding to them throws
     * UnsupportedOperationException and they must be replaced through the setters.
     */
    public OlapReportSetting(@org.jetbrains.annotations.NotNull OlapReports reportType) {
        super(Guid.next(), "");
        this.reportType = reportType;
    }

    /**
     * Stores the passed lists and map by reference, so later changes to them by the caller show up
     * in this setting; isShared stays true and systemName stays null.
     */
    public OlapReportSetting(
            @org.jetbrains.annotations.NotNull Guid id,
            @org.jetbrains.annotations.NotNull OlapReports reportType,
            @org.jetbrains.annotations.NotNull LocalizableValue name,
            @org.jetbrains.annotations.NotNull List<String> groupByRowFields,
            @org.jetbrains.annotations.NotNull List<String> groupByColFields,
            @org.jetbrains.annotations.NotNull List<String> aggregateFields,
            @org.jetbrains.annotations.NotNull Map<String, FilterCriteria<?>> filters,
            @Nullable User owner) {
        super(id, name);
        this.reportType = reportType;
        this.groupByRowFields = groupByRowFields;
        this.groupByColFields = groupByColFields;
        this.aggregateFields = aggregateFields;
        this.filters = filters;
        this.owner = owner;
    }

    /**
     * Конструктор для настройки пользователя
     */
    public OlapReportSetting(@org.jetbrains.annotations.NotNull OlapReports reportType, String name, User owner) {
        // User setting: the plain name string is wrapped in a LocalizableValue, and all
        // collections are new mutable ArrayList/HashMap instances that can be filled in place.
        this(Guid.next(), reportType, new LocalizableValue(name), Lists.<String>newArrayList(),
                Lists.<String>newArrayList(), Lists.<String>newArrayList(), Maps.<String,FilterCriteria<?>>newHashMap(),
                owner);
    }

    /**
     * Конструктор для системной настройки
     */
    public OlapReportSetting(@org.jetbrains.annotations.NotNull OlapReports reportType, LocalizedMessages resourceId,
            User owner) {
        // System setting: identical to the user constructor except that the name comes from a
        // LocalizedMessages resource instead of a literal string.
        this(Guid.next(), reportType, new LocalizableValue(resourceId), Lists.<String>newArrayList(),
                Lists.<String>newArrayList(), Lists.<String>newArrayList(), Maps.<String,FilterCriteria<?>>newHashMap(),
                owner);
    }

    @org.jetbrains.annotations.NotNull
    public OlapReports getReportType() {
        return reportType;
    }

    public void setReportType(@org.jetbrains.annotations.NotNull OlapReports reportType) {
        this.reportType = reportType;
    }

    /**
     * Returns the live list, not a copy; what it accepts depends on the constructor used
     * (immutable empty list or mutable ArrayList).
     */
    @org.jetbrains.annotations.NotNull
    public List<String> getGroupByRowFields() {
        return groupByRowFields;
    }

    public void setGroupByRowFields(@org.jetbrains.annotations.NotNull List<String> groupByRowFields) {
        this.groupByRowFields = groupByRowFields;
    }

    @org.jetbrains.annotations.NotNull
    public List<String> getGroupByColFields() {
        return groupByColFields;
    }

    public void setGroupByColFields(@org.jetbrains.annotations.NotNull List<String> groupByColFields) {
        this.groupByColFields = groupByColFields;
    }

    @org.jetbrains.annotations.NotNull
    public List<String> getAggregateFields() {
        return aggregateFields;
    }

    public void setAggregateFields(@org.jetbrains.annotations.NotNull List<String> aggregateFields) {
        this.aggregateFields = aggregateFields;
    }

    /**
     * Keys are field names as strings; the value type of each FilterCriteria is left open by the
     * wildcard.
     */
    @org.jetbrains.annotations.NotNull
    public Map<String, FilterCriteria<?>> getFilters() {
        return filters;
    }

    public void setFilters(@org.jetbrains.annotations.NotNull Map<String, FilterCriteria<?>> filters) {
        this.filters = filters;
    }

    @Nullable
    public User getOwner() {
        return owner;
    }

    public void setOwner(@Nullable User owner) {
        this.owner = owner;
    }

    /**
     * Defaults to true both through the field initializer and the DefaultBool(true) annotation, so
     * settings are shared unless setShared(false) is called.
     */
    public boolean isShared() {
        return isShared;
    }

    public void setShared(boolean shared) {
        isShared = shared;
    }

    @Nullable
    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(@Nullable String systemName) {
        this.systemName = systemName;
    }

    /**
     * @deprecated Устаревшее поле
     */
    @Deprecated
    @Nullable
    public String getReportId() {
        return reportId;
    }

    /**
     * Plain pass-through for the deprecated field, which the class also lists in ObsoleteFields.
     */
    public void setReportId(@Nullable String reportId) {
        this.reportId = reportId;
    }
}
