/*
 * After a replicated sale, accounting or payment event is saved, its date is replaced by the date
 * of the CloseSessionEvent for the same session. The event is then merged back through the entity
 * manager. The session id is read from whichever of the three event kinds the entity is, and other
 * events are left alone. If no close event is found for the session, an error is logged and the
 * date stays as received.
 */
package resto.back.sales.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.event.RestoEvent;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.utils.log4j.RestoLogger;

/**
 * Данный класс выполняет проставление даты в событиях при синхронизации.
 * При этом учитывается дата, указанная в событии CloseSessionEvent
 */
class SalesOperationalDayProcessor extends AbstractDataProcessor<RestoEvent> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final CloseSessionEventsDao closeSessionEventsDao;

    @NotNull
    private final EntityManager em;

    SalesOperationalDayProcessor(@NotNull CloseSessionEventsDao closeSessionEventsDao, @NotNull EntityManager em) {
        super(RestoEvent.class);
        this.closeSessionEventsDao = closeSessionEventsDao;
        this.em = em;
    }

    @Override
    public String getChangeId() {
        return "SalesOperationalDayRefactoring";
    }

    @Override
    public void afterEntitySavedOrUpdated(
            @NotNull RestoEvent entity, ReplicationContext replicationContext) {
        // Stays null for any other event type, which skips the lookup entirely.
        Guid sessionId = null;
        if (entity instanceof ItemSaleEvent) {
            sessionId = ((ItemSaleEvent) entity).getSessionId();
        } else if (entity instanceof AccountingTransaction) {
            sessionId = ((AccountingTransaction) entity).getSessionId();
        } else if (entity instanceof OrderPaymentEvent) {
            sessionId = ((OrderPaymentEvent) entity).getSessionId();
        }

        if (sessionId != null) {
            // The close event must already be stored through the DAO given at construction for the
            // date to be set.
            CloseSessionEvent closeSessionEvent = closeSessionEventsDao.getBySessionId(sessionId);
            if (closeSessionEvent == null) {
                LOG.error.format("CloseSessionEvent not found by sessionId %s", sessionId);
            } else {
                // The date changes after the entity has been saved, so merge is needed to write it
                // through em.
                entity.setDate(closeSessionEvent.getDate());
                em.merge(entity);
            }
        }
    }
}
