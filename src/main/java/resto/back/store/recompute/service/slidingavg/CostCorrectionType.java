/*
 * How cost corrections are distributed: not at all, automatically with every change, or on a
 * schedule.
 */
package resto.back.store.recompute.service.slidingavg;

public enum CostCorrectionType {
    OFF,
    AUTO,
    SCHEDULE
}
