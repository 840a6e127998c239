/*
 * Deletes local budget plan items and budget plan item accounts whose ids are missing from the
 * existing entities of the export stored in the replication context. This runs only while a
 * forced-replication class whose name contains a marker token exists. It logs how many records it
 * removed, then deletes that marker so the cleanup runs once. Processing any BudgetPlanItemAccount
 * can trigger it, and the processed entity itself is always replicated.
 */
package resto.replication.processor;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.budget.BudgetPlanItem;
import resto.back.reports.budget.BudgetPlanItemAccount;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntitiesExport;
import resto.db.EntityManager;
import resto.replication.ForcedReplicationClass;
import resto.replication.ReplicationContext;
import resto.replication.dao.ReplicationDao;
import resto.utils.log4j.RestoLogger;

public class RemoveBudgetPlanItemAccountProcessor extends AbstractDataProcessor<BudgetPlanItemAccount> {
    private static final RestoLogger LOG = RestoLogger.getLogger(RemoveBudgetPlanItemAccountProcessor.class);

    /**
     * Supplied through the constructor and used for every read and delete. The ReplicationDao, by
     * contrast, is looked up on each call.
     */
    private EntityManager em;

    public RemoveBudgetPlanItemAccountProcessor(EntityManager entityManager) {
        super(BudgetPlanItemAccount.class);
        em = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull BudgetPlanItemAccount budgetPlanItemAccount,
                                                          ReplicationContext replicationContext) {


        final ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);

        // The marker is found by a substring match on the class name, and only the first match is
        // used.
        final Optional<ForcedReplicationClass> forcedReplicationClassOptional = replicationDao.getAllForcedReplicationClasses()
                .stream()
                .filter(forcedClass -> forcedClass.getClassName().contains("TokenForRemoveBudgetPlanItemAccountProcessor"))
                .findFirst();

        if (forcedReplicationClassOptional.isPresent()) {
            // The export comes from the context under the EntitiesExport key. The factory supplies
            // only an empty reference when that key is absent.
            final AtomicReference<EntitiesExport<CachedEntity>> entitiesExport =
                    replicationContext.getContextLocal(EntitiesExport.class, (key) -> new AtomicReference<>());

            // Atomic counters let the lambdas below increment them; they serve only the log lines.
            final AtomicInteger countDeletedItems = new AtomicInteger(0);
            final AtomicInteger countDeletedItemAccounts = new AtomicInteger(0);

            em.getAll(BudgetPlanItem.class).forEach(
                    budgetPlanItem -> {
                        // An item is deleted when its id has no entry among the export's existing
                        // entities. For example, local ids {1, 2, 3} with existing {1, 3} delete
                        // item 2.
                        if (entitiesExport.get().getExistingEntities().get(budgetPlanItem.getId()) == null) {
                            LOG.info(String.format("Remove BudgetPlanItem: %s", budgetPlanItem.getId()));
                            countDeletedItems.incrementAndGet();
                            em.delete(budgetPlanItem);
                        }
                    }
            );

            // Accounts go through the same id check after all items have been handled.
            em.getAll(BudgetPlanItemAccount.class).forEach(
                    budgetPlanItemAccount1 -> {
                        if (entitiesExport.get().getExistingEntities().get(budgetPlanItemAccount1.getId()) == null) {
                            LOG.info(String.format("Remove BudgetPlanItemAccount: %s", budgetPlanItemAccount1.getId()));
                            countDeletedItemAccounts.incrementAndGet();
                            em.delete(budgetPlanItemAccount1);
                        }
                    }
            );

            LOG.info(String.format("RemoveBudgetPlanItemAccountProcessor has deleted %s BudgetPlanItem", countDeletedItems.get()));
            LOG.info(String.format("RemoveBudgetPlanItemAccountProcessor has deleted %s BudgetPlanItemAccount", countDeletedItemAccounts.get()));

            // Deleting the marker makes the cleanup a one-time action: later entities find no
            // marker and go straight to REPLICATE.
            em.delete(forcedReplicationClassOptional.get());
        }

        return EntityReplicationAction.REPLICATE;
    }

}
