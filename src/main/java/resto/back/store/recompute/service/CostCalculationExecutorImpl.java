/*
 * Collects cost recomputation requests raised inside a database transaction and runs them just
 * before it completes. insertCalculation merges requests into a transaction-local queue that holds
 * one task per store and product. beforeTransactionCompleted drains that queue in insertion order.
 * processTask picks the processor for the store's accounting method and runs recompute. Requests
 * made while a task runs become its next generation, so chains of recomputations triggering each
 * other stop after a fixed depth.
 */
package resto.back.store.recompute.service;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.StoreProductPair;
import resto.back.store.recompute.AccountingMethod;
import resto.back.store.recompute.CostCalculationTask;
import resto.core.RestoExecutor;
import resto.db.EntityManager;
import resto.db.TransactionLocal;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Задачи, генерируемые при срабатывании триггеров, надежно складываются в очередь в рамках
 * транзакции.
 * <p/>
 * Также обеспечиваяется защита от зацикливания: число поколений порождаемых задач ограничено.
 */
public class CostCalculationExecutorImpl implements CostCalculationExecutor {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Generations 0 to 100 are queued. A request that would be generation 101 is logged and
     * dropped.
     */
    private static final int MAX_GENERATION_NUMBER = 100;

    @NotNull private final RestoExecutor restoExecutor;
    @NotNull private final AccountingMethodProcessorsRegistry accountingMethodProcessorsRegistry;

    /**
     * Реконструируемая в данный момент задача. Известна только при выполнении реконструкции.
     * Используется при инициализации новой реконструкции из текущей.
     */
    @NotNull private final TransactionLocal<CostCalculationTask> txLocalCurrentCalculation;

    /**
     * Очередь на выполнение.
     */
    @NotNull private final TransactionLocal<Map<StoreProductPair, CostCalculationTask>> txLocalQueue;

    public CostCalculationExecutorImpl(@NotNull EntityManager entityManager,
                                       @NotNull RestoExecutor restoExecutor,
                                       @NotNull AccountingMethodProcessorsRegistry accountingMethodProcessorsRegistry) {
        this.restoExecutor = restoExecutor;
        this.accountingMethodProcessorsRegistry = accountingMethodProcessorsRegistry;
        // Both values are transaction-local, so each transaction keeps its own queue and current
        // task.
        txLocalCurrentCalculation = entityManager
            .newTransactionLocal("CostCalculationExecutorImpl.txLocalCurrentCalculation");
        txLocalQueue = entityManager
            .newTransactionLocal("CostCalculationExecutorImpl.txLocalQueue");
    }

    @Override
    public void insertCalculation(StoreProductPair storeProductPair, Date dateFrom) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("insertCalculation(%s, %s)", storeProductPair, dateFrom));
        }
        restoExecutor.assertInsideContext();

        // A request made outside any running task starts at generation 0. Inside a running task it
        // gets that task's generation plus one. Example: a generation 3 task that triggers another
        // pair queues it as generation 4.
        int generationNumber = 0;

        final CostCalculationTask currentCalc = txLocalCurrentCalculation.get();
        if (currentCalc != null) {
            if(storeProductPair.equals(currentCalc.getStoreProductPair())) {
                // запрос по тому же складу и продукту, что и текущая реконструкция, игнорируется
                return;
            }
            generationNumber = currentCalc.getGenerationNumber();
            generationNumber++;
        }

        // Если сформируем задачу - она не выбьет мактимальный предел вложенности, продолжаем.
        if (generationNumber > MAX_GENERATION_NUMBER) {
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format("Cost corrections will not be fixed for %s from date %s, cause limit of generation number (%d) has been reached",
                        storeProductPair, dateFrom, MAX_GENERATION_NUMBER));
            }
        } else {
            Map<StoreProductPair,CostCalculationTask> queue = txLocalQueue.get();
            if (queue == null) {
                // The queue is created on the first request. Insertion order is kept, so tasks run
                // in the order they were first requested, and tasks added while draining go to the
                // end.
                queue = Maps.newLinkedHashMap();
                txLocalQueue.set(queue);
            }

            CostCalculationTask calculationTask = queue.get(storeProductPair);
            if (calculationTask == null) {
                calculationTask = new CostCalculationTask(storeProductPair, dateFrom, generationNumber);
                queue.put(storeProductPair, calculationTask);
            } else {
                // Merging keeps the earliest start date, so a single recompute covers both
                // requests.
                if (dateFrom.before(calculationTask.getDateFrom())) {
                    calculationTask.setDateFrom(dateFrom);
                }

                // у задачи в очереди сохраняется наибольший из запрошенных номеров поколения
                if (calculationTask.getGenerationNumber() < generationNumber) {
                    calculationTask.setGenerationNumber(generationNumber);
                }
            }
        }
    }

    @Override
    public void beforeTransactionCompleted() {
        if (LOG.isTraceEnabled()) {
            LOG.trace("beforeTransactionCompleted()");
        }
        restoExecutor.assertInsideContext();

        Map<StoreProductPair,CostCalculationTask> queue = txLocalQueue.get();
        if (queue != null) {
            try {
                // Each pass rereads the head of the queue, so tasks queued during processTask are
                // handled by this same loop.
                while (!queue.isEmpty()) {
                    final StoreProductPair pair = CollectionsUtil.firstOf(queue.keySet());
                    final CostCalculationTask calculationTask = queue.get(pair);

                    processTask(calculationTask);

                    // The entry is removed only after processing, so the running pair stays at the
                    // head while nested requests are appended after it. An exception skips
                    // removal, and the finally clause discards the whole remaining queue.
                    queue.remove(pair);
                }
            } finally {
                txLocalQueue.remove();
            }
        }
    }

    /**
     * Выполняет перерасчет стоимости по задаче.
     *
     * @param calculationTask корректировка для перерасчета
     */
    private void processTask(CostCalculationTask calculationTask) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("processTask(%s)", calculationTask));
        }
        // The processor is chosen by the store's accounting method. getService throws if the
        // registry has none for that method.
        final AccountingMethod method = calculationTask.getStoreProductPair().getStore().getAccountingMethod();
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("%s selected for %s task",
                    method,  calculationTask));
        }
        final AccountingMethodProcessor processor = accountingMethodProcessorsRegistry.getService(method);
        // Marking the task as current makes insertCalculation calls made during recompute ignore
        // this same pair and assign the next generation. Clearing it in finally, even on failure,
        // makes later requests start again from generation 0.
        txLocalCurrentCalculation.set(calculationTask);
        try {
            processor.recompute(calculationTask.getDateFrom(), calculationTask.getStoreProductPair());
        } finally {
            txLocalCurrentCalculation.set(null);
        }
    }
}
