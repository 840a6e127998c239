/*
 * Scheduled job that, on non-chain servers only, scans all product stock write-off documents in
 * one transaction. It makes automatic, non-editable ones editable when their incoming date falls
 * outside today. Today is fixed once per run, from the start of the day to the start of the next
 * day. Reopened documents are logged as info when dated in the past and as a warning otherwise.
 * Any exception is logged and swallowed, so a failed run does not escape execute.
 */
package resto.front.processing;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductStockWriteoffDocument;
import resto.core.RestoServiceLocator;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.EntityManager;
import resto.replication.ServerInstance;
import resto.util.schedule.TrackedScheduledJob;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Делает редактируемыми автоматические нередактируемые документы списания на остаток,
 * дата которых выходит за пределы текущего дня.
 */
public class ProductStockWriteoffDocumentClosingTask extends TrackedScheduledJob {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected ProductStockWriteoffDocumentClosingTask(@NotNull BackgroundTaskTracker tracker) {
        super(tracker);
    }

    public void execute() {
        try {
            // Не выполняется на сервере сети.
            if (!ServerInstance.isChain()) {
                // Loading and marking both happen inside one runTransacted call, so the editable
                // flags are set on entities of that transaction.
                final EntityManager em = RestoServiceLocator.get(EntityManager.class);
                em.runTransacted(() -> {
                    // The bounds are computed once, so every document is measured against the same
                    // day even if the run passes midnight.
                    final Date now = new Date();
                    final Date startOfTheDay =  DateUtils.toStartOfTheDay(now);
                    final Date startOfTheNextDay = DateUtils.toStartOfTheNextDay(now);
                    em.getAll(ProductStockWriteoffDocument.class)
                        .stream()
                        .filter(d -> d.isAutomatic() && !d.isEditable())
                        .filter(d -> isOutOfPeriod(d, startOfTheDay, startOfTheNextDay))
                        .forEach(d -> makeEditable(d, startOfTheDay));
                });
            }
        } catch (Exception exc) {
            LOG.error.format(exc, "ProductStockWriteoffdocument closing failed");
        }
    }

    /**
     * True only when the date is strictly before start or at or after end. For example, with
     * today running from 00:00 to the next day's 00:00, a document dated exactly at the next day's
     * 00:00 counts as outside and is made editable.
     */
    private boolean isOutOfPeriod(ProductStockWriteoffDocument doc, Date start, Date end) {
        final Date dateIncoming = DateUtils.toDate((doc).getHeader().getDateIncoming());
        return dateIncoming.before(start) || !dateIncoming.before(end);
    }

    /**
     * A date that is not before the start of the day can only reach here by lying at or after the next
     * day's start, so the else branch means a future date.
     */
    private void makeEditable(ProductStockWriteoffDocument doc, Date startOfTheDay) {
        doc.setEditable(true);
        final Date dateIncoming = DateUtils.toDate(doc.getHeader().getDateIncoming());
        if (dateIncoming.before(startOfTheDay)) {
            LOG.info(String.format("Automatic document has been marked as editable: %s", doc));
        }
        else {
            LOG.warn.format("Automatic document with future date has been marked as editable: %s", doc);
        }
    }
}
