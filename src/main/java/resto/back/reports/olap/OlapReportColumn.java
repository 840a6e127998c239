/*
 * Describes one column of an OLAP report: the name and type passed to DataSetColumn, flags saying
 * whether the column may be aggregated, grouped or filtered, a deprecated flag, and a set of tags.
 * The JsonProperty names map the flags and the tags to JSON.
 */
package resto.back.reports.olap;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.utils.ColumnType;
import resto.utils.DataSetColumn;

@DataClass
public class OlapReportColumn extends DataSetColumn {
    public static final ColumnType DEFAULT_COLUMN_TYPE = ColumnType.STRING;

    @JsonProperty("aggregationAllowed")
    @DefaultBool(true)
    private boolean aggregationAllowed = false;

    @JsonProperty("groupingAllowed")
    @DefaultBool(true)
    private boolean groupingAllowed = false;

    @JsonProperty("filteringAllowed")
    @DefaultBool(false)
    private boolean filteringAllowed = false;

    /**
     * The TreeSet keeps tags sorted and free of duplicates; with natural ordering it rejects a
     * null tag with a NullPointerException.
     */
    @JsonProperty("tags")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<String> tags = new TreeSet<>();

    private boolean deprecated;

    /**
     * Leaves name and type unset, to be filled in later through the setters.
     */
    @SuppressWarnings("UnusedDeclaration")
    protected OlapReportColumn() {
    }

    public OlapReportColumn(String name, ColumnType type) {
        super(name, type);
    }

    /**
     * Columns created from a name alone get the STRING type.
     */
    public OlapReportColumn(String name) {
        super(name, DEFAULT_COLUMN_TYPE);
    }

    @Override
    public void setType(ColumnType type) {
        super.setType(type);
    }

    @Override
    public void setName(String name) {
        super.setName(name);
    }

    public boolean isAggregationAllowed() {
        return aggregationAllowed;
    }

    public void setAggregationAllowed(boolean aggregationAllowed) {
        this.aggregationAllowed = aggregationAllowed;
    }

    public boolean isGroupingAllowed() {
        return groupingAllowed;
    }

    public void setGroupingAllowed(boolean groupingAllowed) {
        this.groupingAllowed = groupingAllowed;
    }

    public void addTag(@org.jetbrains.annotations.NotNull String tag) {
        tags.add(tag);
    }

    @org.jetbrains.annotations.NotNull
    public Set<String> getTags() {
        return Collections.unmodifiableSet(tags);
    }

    public boolean isFilteringAllowed() {
        return filteringAllowed;
    }

    public void setFilteringAllowed(boolean filteringAllowed) {
        this.filteringAllowed = filteringAllowed;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public void setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
    }
}
