/*
 * Base of strategies whose value is selected by an SQL subquery rather than read from a property
 * of the report entity. It holds the selected expression and the Hibernate type of its result;
 * subclasses build the subquery around them in getProjection.
 */
package resto.back.reports.olap.engine.impl;

import org.hibernate.type.Type;

import resto.back.reports.olap.engine.Field;

public abstract class AbstractSubSelectStrategy<P extends Comparable<? super P>, R extends Comparable<? super R>>
        extends AbstractFieldStrategy<P, R, Field> {

    /**
     * Выражение, выбираемое подзапросом.
     */
    private String selection;

    /**
     * Hibernate type of the subquery result.
     */
    private Type type;

    protected AbstractSubSelectStrategy() {
    }

    protected AbstractSubSelectStrategy(String selection, Type type) {
        this.selection = selection;
        this.type = type;
    }

    public String getSelection() {
        return selection;
    }

    public void setSelection(String selection) {
        this.selection = selection;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
