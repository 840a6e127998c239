/*
 * Holds a report's base entity class, base report type and fields, all set through setters, and
 * gathers strategies of a given type from every field. init must run after the setters, because it
 * requires a non-null base report type and passes this config to each field's init.
 */
package resto.back.reports.olap.engine.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.engine.Field;
import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.ReportConfig;
import resto.db.Entity;

public class ReportConfigImpl implements ReportConfig {

    private Class<Entity> basicEntityClass;
    private OlapReports baseReportType;
    private Collection<Field> fields;

    @Override
    public Class<Entity> getBaseEntityClass() {
        return basicEntityClass;
    }

    public void setBasicEntityClass(Class<Entity> basicEntityClass) {
        this.basicEntityClass = basicEntityClass;
    }

    @NotNull
    @Override
    public OlapReports getBaseReportType() {
        return baseReportType;
    }

    public void setBaseReportType(OlapReports baseReportType) {
        this.baseReportType = baseReportType;
    }

    @Override
    public Collection<Field> getFields() {
        return fields;
    }

    public void setFields(Collection<Field> fields) {
        this.fields = fields;
    }

    @NotNull
    @Override
    public <T extends FieldStrategy> Map<String, T> getStrategiesMap(Class<T> cls) {
        // Keyed by canonical id. When several fields expose a strategy with the same id, the one
        // from the later field in iteration order replaces the earlier one, and a new map is built
        // on every call.
        Map<String, T> result = new HashMap<String, T>();
        for (Field field : getFields()) {
            for (T strategy : field.getStrategies(cls)) {
                result.put(strategy.getCanonicalId(), strategy);
            }
        }
        return result;
    }

    @NotNull
    @Override
    public <T extends FieldStrategy> Collection<T> getStrategies(Class<T> cls) {
        // Unlike getStrategiesMap, this keeps every strategy in field order, including ones with
        // duplicate ids.
        Collection<T> result = new ArrayList<T>();
        for (Field field : getFields()) {
            for (T strategy : field.getStrategies(cls)) {
                result.add(strategy);
            }
        }
        return result;
    }

    public void init() {
        Objects.requireNonNull(baseReportType, "baseReportType is null");
        // Throws NullPointerException if setFields was never called.
        for (Field field : fields) {
            field.init(this);
        }
    }

}
