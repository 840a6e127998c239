/*
 * Adds single-run control to the replication entry points inherited from AbstractDataReplicator.
 * replicate, forcedServiceImport and forcedServiceExport each call startReplication before
 * delegating and endReplication in a finally block. startReplication rejects the call on a chain
 * node, on an unregistered instance or while another run is active, and otherwise starts the
 * shared OperationProcessController. The same controller is attached to every RemoteServiceCaller
 * through getCaller, which is how interruptCurrentReplicationIfExists reaches an ongoing run. The
 * static LOCK guards all reads and swaps of that controller.
 */
package resto.replication;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.RestoProperties;
import resto.brand.out.BrandInfo;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntityManager;
import resto.localization.generated.RestoServerErrors;
import resto.replication.backoffice.BackRegistrationResult;
import resto.replication.conversion.ReplicationModelAdapter;
import resto.replication.conversion.RmsReplicationModelAdapter;
import resto.replication.dao.AbstractReplicationDao;
import resto.replication.export.CompositeDataExporter;
import resto.replication.importer.CompositeDataImporter;
import resto.utils.log4j.RestoLogger;

public class DataReplicator extends AbstractDataReplicator {

    private final static RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Static, so it is shared by every DataReplicator in the process. Being reentrant, it lets
     * methods that already hold it call isReplicationInProgress, which locks it again.
     */
    public final static ReentrantLock LOCK = new ReentrantLock();
    /**
     * Not idle means a run is active. It is replaced by a fresh instance after an interrupt, so
     * later runs do not start from the interrupted state.
     */
    private OperationProcessController replicationProcessController = new OperationProcessController();
    /**
     * The controller started by the run on the current thread, so that run resets only its own.
     */
    private final ThreadLocal<OperationProcessController> startedController = new ThreadLocal<OperationProcessController>();

    public DataReplicator(EntityManager em,
                          AbstractReplicationDao replicationDao,
                          @NotNull CompositeDataExporter exporter,
                          @NotNull CompositeDataImporter importer,
                          ForcedReplicationClassesManager forcedReplicationClassesManager,
                          @NotNull ReplicationModelAdapter replicationModelAdapter,
                          @NotNull RmsReplicationModelAdapter rmsReplicationModelAdapter,
                          @NotNull EntitiesDatabaseSynchronizer dbSynchronizer,
                          @NotNull RestoProperties restoProperties) {
        super(em, replicationDao,
                importer,
                exporter,
                forcedReplicationClassesManager,
                replicationModelAdapter,
                rmsReplicationModelAdapter,
                dbSynchronizer,
                restoProperties
        );
    }

    /**
     * startReplication sits outside the try, so a rejected call throws without calling
     * endReplication and cannot reset the controller of the run that is still active.
     */
    @Override
    public BackRegistrationResult replicate(ReplicationExecutionSettings executionSettings, Set<ReplicationMode> modes) {
        LOG.debug.format("Starting replication in modes %s with settings %s", modes, executionSettings);
        startReplication();
        try {
            return super.replicate(executionSettings, modes);
        } finally {
            endReplication();
        }
    }

    /**
     * Uses the same start and end guard as replicate, so a forced import cannot overlap any other
     * replication.
     */
    @Override
    public ReplicationResult forcedServiceImport(ReplicationConfig config, int revisionFrom, ReplicationExecutionSettings settings) {
        startReplication();
        try {
            return super.forcedServiceImport(config, revisionFrom, settings);
        } finally {
            endReplication();
        }
    }

    @Override
    public ReplicationResult forcedServiceExport(ReplicationConfig config, int revisionFrom, Date dateFrom, ReplicationExecutionSettings settings) {
        startReplication();
        try {
            return super.forcedServiceExport(config, revisionFrom, dateFrom, settings);
        } finally {
            endReplication();
        }
    }

    /**
     * Проверяет, может ли репликация быть запущена на этом узле, и выставляет соответствующий флаг
     */
    private void startReplication() throws DisplayableException {
        final AbstractReplicationDao replicationDao = RestoServiceLocator.get(AbstractReplicationDao.class);
        final ServerInstance serverInstance = replicationDao.getServerInstance();

        // Both node checks run before the lock is taken and throw DisplayableException, which
        // propagates out of the public entry points.
        if (serverInstance.getCurrentNode().isChainNode()) {
            throw DisplayableException.error(RestoServerErrors.Replication_cant_be_initiated_by_chain);
        }

        if (!serverInstance.isRegistered()) {
            throw DisplayableException.error(RestoServerErrors.Replication_node_is_not_connected_to_chain, BrandInfo.SERVER_INSTANCE);
        }

        LOCK.lock();
        try {
            // The check and start() happen under one lock, so two concurrent calls cannot both see
            // an idle controller and both start.
            if (isReplicationInProgress()) {
                LOG.warn.format("Another replication is in progress: %s", replicationProcessController);
                throw DisplayableException.error(RestoServerErrors.Replication_is_already_in_progress);
            }
            replicationProcessController.start();
            startedController.set(replicationProcessController);
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Runs after success or failure. After an interrupt it leaves the replacement controller
     * untouched, since that one may belong to a newer run.
     */
    private void endReplication() {
        LOCK.lock();
        try {
            OperationProcessController started = startedController.get();
            startedController.remove();
            if (started == replicationProcessController) {
                replicationProcessController.reset();
            }
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Used both inside and outside LOCK; since the lock is reentrant, calling it from
     * startReplication or interruptCurrentReplicationIfExists does not block.
     */
    public boolean isReplicationInProgress() {
        LOCK.lock();
        try {
            return !replicationProcessController.isIdle();
        } finally {
            LOCK.unlock();
        }
    }

    public void interruptCurrentReplicationIfExists() {
        LOCK.lock();
        try {
            // No-op when nothing is running.
            if (isReplicationInProgress()) {
                try {
                    LOG.info("Ongoing replication will be interrupted: " + replicationProcessController.toString());
                    // A failure to interrupt is only logged, and the controller is then not
                    // replaced, so the run still counts as in progress.
                    replicationProcessController.interrupt();
                    // Получаем новый контроллер
                    replicationProcessController = new OperationProcessController();
                } catch (Exception e) {
                    LOG.warn.format(e, "Failed to interrupt ongoing replication");
                }
            }
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Every caller created for a replication gets the controller current at that moment, which
     * lets interrupt() act on the calls it makes.
     */
    @Override
    @GuardedBy("LOCK")
    protected RemoteServiceCaller getCaller(ReplicationExecutionSettings executionSettings) {
        RemoteServiceCaller caller = super.getCaller(executionSettings);
        caller.setProcessController(replicationProcessController);
        return caller;
    }
}
