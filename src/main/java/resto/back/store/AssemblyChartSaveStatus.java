/*
 * Outcome of saving an assembly chart: saved, or refused because the chart uses its own product or
 * closes a cycle of charts.
 */
package resto.back.store;

public enum AssemblyChartSaveStatus {
    OK,
    SELF_REFERENCE,
    CYCLIC_REFERENCE
}
