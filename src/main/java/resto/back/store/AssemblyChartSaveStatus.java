/*
 * Outcome of saving an assembly chart: saved, or refused because the chart uses its own product or
 * closes a cycle of charts.
 */
package resto.back.store;

import resto.db.DataClass;

@DataClass
public enum AssemblyChartSaveStatus {
    OK,
    SELF_REFERENCE,
    CYCLIC_REFERENCE
}
