/*
 * Adapts a DateDetalizationHandler to the TypedProjection contract. appendTo adds the handler's
 * date projection over one named column to a Hibernate ProjectionList. transformResult turns the
 * fetched columns back into a Date through the same handler and settings. The three constructor
 * values are fixed for the object's life, and equality is defined by them alone.
 */
package resto.back.reports;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.hibernate.criterion.ProjectionList;
import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DateFormatSettings;
import resto.db.hibernate.TypedProjection;

public class DateDetalizationProjection implements TypedProjection<Date> {

    @NotNull
    private final DateDetalizationHandler handler;

    @NotNull
    private final DateFormatSettings settings;

    @NotNull
    private final String dateColumnName;

    public DateDetalizationProjection(
            @NotNull DateDetalizationHandler handler,
            @NotNull DateFormatSettings settings,
            @NotNull String dateColumnName) {
        this.handler = handler;
        this.settings = settings;
        this.dateColumnName = dateColumnName;
    }

    @Override
    public void appendTo(ProjectionList list) {
        // Each call adds one more entry to the list, built from the stored settings and column
        // name. The same settings later drive parsing, so the query side and the result side stay
        // in step.
        list.add(handler.getProjection(settings, dateColumnName));
    }

    @Override
    public Date transformResult(List<Object> resultColumns) {
        // Parsing starts at index 0 of the given columns, so the caller must pass a list whose
        // first columns are the ones this projection added.
        return handler.parseEndOfPeriod(resultColumns.toArray(), 0, settings);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DateDetalizationProjection that = (DateDetalizationProjection) o;
        return Objects.equals(handler, that.handler) &&
                Objects.equals(settings, that.settings) &&
                Objects.equals(dateColumnName, that.dateColumnName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(handler, settings, dateColumnName);
    }
}
