/*
 * How a chart written under older rules fares under the current ones: fine, worth a note, or to
 * be checked (a common-size chart nested under a size-specific one).
 */
package resto.back.store;

import resto.db.DataClass;

@DataClass
public enum AssemblyChartVersionWarning {
    OK,
    INFO,
    WARN
}
