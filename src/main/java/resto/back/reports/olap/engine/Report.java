/*
 * Data holder for a built OLAP report: rows are maps from field name to value, and summary maps a
 * group key map (the grouping field values) to a map of aggregated values. Jackson writes data
 * directly, but summary is written and read as a list of two-element [key, value] lists through
 * getSummaryJson/setSummaryJson, because a map whose keys are maps has no direct JSON object form.
 * The three field-name lists are final, start empty in both constructors and have no setters, so
 * they can only be filled through the lists their getters return.
 */
package resto.back.reports.olap.engine;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

/**
 * Класс отчета
 */
@SuppressWarnings("unused")
@DataClass
public class Report {

    @NotNull
    private final List<String> groupingRowFields;

    @NotNull
    private final List<String> groupingColFields;

    @NotNull
    private final List<String> aggregationFields;

    /** Строки отчета */
    @JsonProperty
    @NotNull
    private List<Map<String, Object>> data;

    /** Набор групп индексированных по строкам/столбцам */
    @NotNull
    private Map<Map<String, Object>, Map<String, Object>> summary;

    public Report() {
        groupingRowFields = new ArrayList<>();
        groupingColFields = new ArrayList<>();
        aggregationFields = new ArrayList<>();

        data = new ArrayList<>();
        summary = new HashMap<>();
    }

    /**
     * Used by toString to print each row and each summary entry on its own line.
     */
    public static final Joiner END_OF_LINE_JOINER = Joiner.on('\n');

    /**
     * Keeps the given data list and summary map by reference; the field-name lists start empty.
     */
    public Report(@NotNull List<Map<String, Object>> data,
            @NotNull Map<Map<String, Object>, Map<String, Object>> summary) {
        groupingRowFields = new ArrayList<>();
        groupingColFields = new ArrayList<>();
        aggregationFields = new ArrayList<>();

        this.data = new ArrayList<>();
        this.summary = new HashMap<>();

        this.data = data;
        this.summary = summary;
    }

    @NotNull
    public List<String> getGroupingRowFields() {
        return groupingRowFields;
    }

    @NotNull
    public List<String> getGroupingColFields() {
        return groupingColFields;
    }

    @NotNull
    public List<String> getAggregationFields() {
        return aggregationFields;
    }

    @NotNull
    public List<Map<String, Object>> getData() {
        return data;
    }

    @NotNull
    public Map<Map<String, Object>, Map<String, Object>> getSummary() {
        return summary;
    }

    /**
     * Summary в виде, который нормально сериализуется и парсится с клиента
     */
    @JsonProperty("summary")
    @NotNull
    public List<List<Map<String, Object>>> getSummaryJson() {
        // Each entry becomes a two-element list, e.g. key {store=A} with value {sum=10} gives
        // [{store=A}, {sum=10}]; list order follows HashMap iteration and is not fixed.
        return summary.entrySet().stream()
                .map((e) -> Arrays.asList(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * Element 0 becomes the key and element 1 the value; a pair with fewer than two elements
     * throws IndexOutOfBoundsException, a repeated key makes Collectors.toMap throw
     * IllegalStateException, and a null value throws NullPointerException. The previous summary
     * map is replaced, not merged.
     */
    @JsonProperty("summary")
    public void setSummaryJson(@NotNull List<List<Map<String, Object>>> summaryJson) {
        // конвертируем в мапу для быстрого поиска при конструировании
        summary = summaryJson.stream()
                .collect(Collectors.toMap(t -> t.get(0), v -> v.get(1)));
    }

    @Override
    public String toString() {
        return String.format("Report{%n groupingRowFields=%s, %n groupingColFields=%s, %n aggregationFields=%s, %n data=%n%s, %n summary=%n%s}",
                groupingRowFields, groupingColFields, aggregationFields,
                END_OF_LINE_JOINER.join(data),
                END_OF_LINE_JOINER.withKeyValueSeparator("->").join(summary));
    }
}
