/*
 * Renders an indicator as a current and a previous value through an XSLT stylesheet kept as text.
 * extractParameters extends the superclass parameters with the two configured display names and
 * two values read from the report summary, whose rows are keyed by the report's only grouping
 * field. The periodic key function, given the current moment, supplies the keys in order: the
 * first is for the current value and the second for the previous one. Numbers are shown as grouped
 * integers and missing values as defValue.
 */
package resto.back.reports.mobile.render;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.io.StringReader;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.mobile.Indicator;
import resto.back.reports.mobile.criteria.PeriodicKeyFunction;
import resto.back.reports.olap.engine.Report;

public class CurrentAndPreviousValueRenderer extends XsltRenderer {
    private final String xsltTransformation;
    private final PeriodicKeyFunction keyFunction;
    private @NotNull String currentValueName = "";
    private @NotNull String previousValueName = "";
    /**
     * Shown in place of a value when the summary has no row for the key or the row holds null.
     */
    private Object defValue = "---";

    public CurrentAndPreviousValueRenderer(String xsltTransformation, PeriodicKeyFunction keyFunction) {
        this.xsltTransformation = xsltTransformation;
        this.keyFunction = keyFunction;
    }

    @Override
    protected Map<String, Object> extractParameters(Indicator indicator, Date now, Report data) {
        Map<String, Object> parameters = super.extractParameters(indicator, now, data);
        parameters.put("currentValueName", currentValueName);
        parameters.put("previousValueName", previousValueName);
        // Iterables.getOnlyElement throws unless the report has exactly one aggregation field and
        // exactly one grouping row field.
        String aggregationField = Iterables.getOnlyElement(data.getAggregationFields());
        String keyField = Iterables.getOnlyElement(data.getGroupingRowFields());
        Iterator<String> keys = keyFunction.apply(now);
        // Both calls share one iterator, so this order decides which key counts as current. The
        // first key drawn fills currentValue and the second fills previousValue, so the iterator
        // must yield at least two keys.
        parameters.put("currentValue", formatNextValue(data, keyField, keys, aggregationField));
        parameters.put("previousValue", formatNextValue(data, keyField, keys, aggregationField));
        return parameters;
    }

    @Nullable
    private Object formatNextValue(Report data, String keyField, Iterator<String> keys, String aggregationField) {
        Map<String,Object> prevKey = ImmutableMap.of(keyField, keys.next());
        Map<String, Object> values = data.getSummary().get(prevKey);
        return format(values != null ? values.get(aggregationField) : null);
    }

    /**
     * Numbers are truncated to int and formatted with grouping in the default locale, so 12345.9
     * becomes "12,345" in an English locale. Other non-null values pass through unchanged.
     */
    private @NotNull Object format(@Nullable Object rawValue) {
        Object value = rawValue;
        if (value instanceof Number) {
            Number number = (Number)value;
            value = number.intValue();
            NumberFormat formater = NumberFormat.getIntegerInstance();
            formater.setGroupingUsed(true);
            value = formater.format(value);
        }

        return value != null ? value : defValue;
    }

    @Override
    protected Source getTrasformation() {
        // A new StreamSource is built on each call because a StringReader can be read only once.
        return new StreamSource(new StringReader(xsltTransformation));
    }

    public @NotNull String getCurrentValueName() {
        return this.currentValueName;
    }

    public void setCurrentValueName(@NotNull String currentValueName) {
        this.currentValueName = currentValueName;
    }

    public @NotNull String getPreviousValueName() {
        return this.previousValueName;
    }

    public void setPreviousValueName(@NotNull String previousValueName) {
        this.previousValueName = previousValueName;
    }

    public Object getDefValue() {
        return this.defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }
}
