/*
 * Runs as a scheduled background job that repeatedly calls
 * ServerUpgradeService.switchToNextStageIfReady so the upgrade moves through its stages without an
 * admin opening the report. It runs once when the component initializes, and on each scheduled run
 * after the runtime has started.
 */
package resto.front.upgrade;

import org.jetbrains.annotations.NotNull;

import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.EntityManager;
import resto.front.upgrade.dao.TerminalStateManager;
import resto.front.upgrade.settings.ServerUpgradeStatus;
import resto.util.schedule.TrackedScheduledJob;
import resto.utils.log4j.RestoLogger;

/**
 * Фоновая задача на обработку смены статусов сервера.
 *
 * @see ServerUpgradeService
 */
public class ServerUpgradeStageJob extends TrackedScheduledJob implements ServerComponent {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final EntityManager em;

    private final TerminalStateManager terminalStateManager;

    public ServerUpgradeStageJob(final @NotNull BackgroundTaskTracker tracker,
                                 final @NotNull EntityManager em,
                                 final @NotNull TerminalStateManager terminalStateManager) {
        super(tracker);

        this.em = em;
        this.terminalStateManager = terminalStateManager;
    }

    @Override
    public void initialize() {
        // The first run happens at initialization without the started check that execute applies.
        executeImpl();
    }

    public void execute() {
        // Scheduled runs are skipped until RuntimeManager reports that it has started.
        if (!RestoServiceLocator.get(RuntimeManager.class).isStarted()) return;
        executeImpl();
    }

    private void executeImpl() {
        // До стадии FOREGROUND проверять нечего.
        final ServerUpgradeStatus status = terminalStateManager.getState().getStatus();
        // A status below FOREGROUND skips the call entirely, so the return to IDLE in that case is
        // left to other callers such as buildUpgradeReport.
        if (!status.isGreaterOrEquals(ServerUpgradeStatus.FOREGROUND)) return;
        // The stage switch runs inside a transaction opened by the EntityManager, so the status
        // change it makes belongs to that transaction.
        em.runTransacted(() -> {
            boolean changed = ServerUpgradeService.switchToNextStageIfReady();
            if (changed) {
                LOG.info.format("ServerUpgradeState.status has changed");
            }
        });
    }

}
