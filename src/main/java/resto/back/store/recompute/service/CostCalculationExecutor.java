/*
 * Queues cost recomputations of store and product pairs from a date on, and runs the queue.
 */
package resto.back.store.recompute.service;

import java.util.Date;

import resto.back.reports.StoreProductPair;

public interface CostCalculationExecutor {

    void insertCalculation(StoreProductPair storeProductPair, Date dateFrom);

    /** Runs every queued recomputation, including those queued while running. */
    void beforeTransactionCompleted();
}
