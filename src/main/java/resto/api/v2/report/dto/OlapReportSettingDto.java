/*
 * Moves an OLAP report setting between the API and the engine's OlapReportSetting. One constructor
 * copies an engine setting out. convertToReportSetting builds a new engine setting back, replacing
 * missing values with a new id and empty collections. buildSummary never reaches the engine
 * object. When it is left null, isBuildSummary falls back to a server default read from
 * RestoProperties through RestoServiceLocator.
 */
package resto.api.v2.report.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableValue;

public class OlapReportSettingDto {

    @JsonProperty(value = "id")
    private UUID id;
    @JsonProperty(value = "name")
    private String name;
    /**
     * Kept as a boxed Boolean so that "not given" (null) stays distinct from false; isBuildSummary
     * resolves the null.
     */
    @JsonProperty(value = "buildSummary")
    @DefaultNull
    @Nullable
    private Boolean buildSummary;
    @JsonProperty(value = "reportType")
    @NotNull
    private OlapReportTypeDto reportType;
    @JsonProperty(value = "groupByRowFields")
    private List<String> groupByRowFields;
    @JsonProperty(value = "groupByColFields")
    private List<String> groupByColFields;
    @JsonProperty(value = "aggregateFields")
    private List<String> aggregateFields;
    @JsonProperty(value = "filters")
    private Map<String, FilterCriteria<?>> filters;

    /**
     * Leaves reportType null, so a setting deserialized without a report type must have it set
     * before convertToReportSetting, which passes it straight to OlapReportTypeDto.fromDto.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected OlapReportSettingDto() {
        this.reportType = null;
    }

    /**
     * The source's build-summary flag is not read, so buildSummary stays null and isBuildSummary
     * later returns the configured default.
     */
    public OlapReportSettingDto(OlapReportSetting reportSetting) {
        this.id = Guid.toUUID(reportSetting.getId());
        this.name = reportSetting.getName();
        this.reportType = OlapReportTypeDto.toDto(reportSetting.getReportType());
        this.groupByRowFields = reportSetting.getGroupByRowFields();
        this.groupByColFields = reportSetting.getGroupByColFields();
        this.aggregateFields = reportSetting.getAggregateFields();
        this.filters = reportSetting.getFilters();
    }

    /**
     * id and name are not set here and stay null, so convertToReportSetting will generate a fresh
     * Guid and wrap a null name in its LocalizableValue.
     */
    public OlapReportSettingDto(boolean buildSummary, @NotNull OlapReportTypeDto reportType, @NotNull List<String> groupByRowFields,
                                @NotNull List<String> groupByColFields, @NotNull List<String> aggregateFields,
                                @NotNull Map<String, FilterCriteria<?>> filters) {
        this.buildSummary = buildSummary;
        this.reportType = reportType;
        this.groupByRowFields = groupByRowFields;
        this.groupByColFields = groupByColFields;
        this.aggregateFields = aggregateFields;
        this.filters = filters;
    }

    /**
     * An id that is null gets Guid.next(), so converting the same id-less instance twice yields
     * two different ids. Null lists and a null filter map become empty collections. Example: with
     * id null, groupByRowFields ["Department"] and the rest null, the result has a new id, rows
     * ["Department"], no columns, no aggregates and no filters. The final argument is always null.
     */
    public OlapReportSetting convertToReportSetting() {
        return new OlapReportSetting(id != null ? Guid.fromUUID(id) : Guid.next(), OlapReportTypeDto.fromDto(reportType), new LocalizableValue(name),
                                     groupByRowFields != null ? groupByRowFields : Collections.emptyList(),
                                     groupByColFields != null ? groupByColFields : Collections.emptyList(),
                                     aggregateFields != null ? aggregateFields : Collections.emptyList(),
                                     filters != null ? filters : Collections.emptyMap(), null);
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The default is looked up on every call rather than cached, so a stored true or false always
     * wins over the property.
     */
    public boolean isBuildSummary() {
        return buildSummary == null
               ? RestoServiceLocator.get(RestoProperties.class).getOlapBuildSummaryDefaultValue()
               : buildSummary;
    }

    public void setBuildSummary(@Nullable Boolean buildSummary) {
        this.buildSummary = buildSummary;
    }

    @NotNull
    public OlapReportTypeDto getReportType() {
        return reportType;
    }

    public void setReportType(@NotNull OlapReportTypeDto reportType) {
        this.reportType = reportType;
    }

    public List<String> getGroupByRowFields() {
        return groupByRowFields;
    }

    public void setGroupByRowFields(@NotNull List<String> groupByRowFields) {
        this.groupByRowFields = groupByRowFields;
    }

    public List<String> getGroupByColFields() {
        return groupByColFields;
    }

    public void setGroupByColFields(@NotNull List<String> groupByColFields) {
        this.groupByColFields = groupByColFields;
    }

    public List<String> getAggregateFields() {
        return aggregateFields;
    }

    public void setAggregateFields(@NotNull List<String> aggregateFields) {
        this.aggregateFields = aggregateFields;
    }

    public Map<String, FilterCriteria<?>> getFilters() {
        return filters;
    }

    public void setFilters(@NotNull Map<String, FilterCriteria<?>> filters) {
        this.filters = filters;
    }
}
