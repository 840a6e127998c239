/*
 * Config of one OLAP report type: the entity class the report queries, the report type and the
 * fields, with lookups of the fields' strategies by type.
 */
package resto.back.reports.olap.engine;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.OlapReports;
import resto.db.Entity;

public interface ReportConfig {

    Class<Entity> getBaseEntityClass();

    @NotNull
    OlapReports getBaseReportType();

    Collection<Field> getFields();

    /**
     * Strategies of the given type of all fields, by canonical id.
     */
    @NotNull
    <T extends FieldStrategy> Map<String, T> getStrategiesMap(Class<T> cls);

    @NotNull
    <T extends FieldStrategy> Collection<T> getStrategies(Class<T> cls);
}
