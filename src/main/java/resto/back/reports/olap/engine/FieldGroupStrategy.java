/*
 * A strategy that groups report rows by the field's value. Its comparator orders the group values,
 * and so the rows of the report.
 */
package resto.back.reports.olap.engine;

import java.util.Comparator;

/**
 * Стратегия группировки по полю.
 */
public interface FieldGroupStrategy<TProj, TResult extends Comparable> extends FieldStrategy<TProj, TResult>, Comparator<TResult> {
}
