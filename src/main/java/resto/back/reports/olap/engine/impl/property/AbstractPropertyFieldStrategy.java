/*
 * Base of strategies that read the Property of a PropertyField: getProperty gives the field's
 * property, or null while no field is set. It also keeps the start-balance flag, which the
 * config sets on strategies whose values the start-balance report may take from stored balances,
 * and joins the field's association, if any, to the report query.
 */
package resto.back.reports.olap.engine.impl.property;

import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.AbstractFieldStrategy;
import resto.db.hibernate.Property;
import resto.utils.ColumnType;

public abstract class AbstractPropertyFieldStrategy<TProj, TResult extends Comparable, TField extends PropertyField>
        extends AbstractFieldStrategy<TProj, TResult, TField> {

    private boolean startBalanceOptimizable;

    protected AbstractPropertyFieldStrategy() {
    }

    protected AbstractPropertyFieldStrategy(String id, TField field, ColumnType columnType,
                                            @Nullable Class<TResult> enumClass) {
        super(id, field, columnType, enumClass);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    protected Property<TProj> getProperty() {
        return getField() != null ? (Property<TProj>) getField().getProperty() : null;
    }

    /**
     * A field read through an association of the base entity (e.g. "order") has the association
     * joined to the report query under its own name.
     */
    @Override
    public void contextPrepare(ReportBuilder reportBuilder) {
        super.contextPrepare(reportBuilder);
        if (getField() != null && getField().getAssociation() != null) {
            reportBuilder.getUsingCriteriaAssociations().add(getField().getAssociation());
        }
    }

    @Override
    public boolean isStartBalanceOptimizable() {
        return startBalanceOptimizable;
    }

    public void setStartBalanceOptimizable(boolean startBalanceOptimizable) {
        this.startBalanceOptimizable = startBalanceOptimizable;
    }
}
