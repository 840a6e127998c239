/*
 * Kind of a value row in delivery reports: an average, minimum or maximum over the period, or the
 * target value.
 */
package resto.delivery.report;

import resto.db.DataClass;

@DataClass
public enum MetricType {
    AVERAGE,
    MINIMUM,
    MAXIMUM,
    TARGET
}
