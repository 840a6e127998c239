/*
 * A field of an OLAP report config: it has an id and tags and holds the strategies through which
 * the field is grouped, aggregated and filtered. init binds the field to its report config.
 */
package resto.back.reports.olap.engine;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Поле отчета.
 */
public interface Field {

    String getId();

    @NotNull
    Set<Tag> getTags();

    @NotNull
    Iterable<FieldStrategy> getStrategies();

    /**
     * Strategies of this field that are instances of the given class.
     */
    @NotNull
    <T extends FieldStrategy> Collection<T> getStrategies(Class<T> cls);

    ReportConfig getConfig();

    void init(ReportConfig config);
}
