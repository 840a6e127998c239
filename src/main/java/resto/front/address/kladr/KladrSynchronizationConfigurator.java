/*
 * Registers a Quartz job that runs KladrSynchronizationJob repeatedly when the server component
 * initializes. initialize first stores the job and then schedules a trigger bound to it by name
 * and group, so the trigger's job name and group must match the stored job. Errors from either
 * step are wrapped in RestoException.
 */
package resto.front.address.kladr;

import org.jetbrains.annotations.NotNull;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;

import resto.RestoException;
import resto.RestoProperties;
import resto.config.ServerComponent;
import resto.licensing.LicenseService;
import resto.utils.log4j.RestoLogger;

public class KladrSynchronizationConfigurator implements ServerComponent {
    // Logging
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String JOB_NAME = "kladrSynchronizationJob";
    private static final String GROUP_NAME = "kladr";
    private static final String TRIGGER_NAME = "kladrSynchronizationTrigger";

    public KladrSynchronizationConfigurator(@NotNull Scheduler scheduler, @NotNull RestoProperties restoProperties) {
        this.scheduler = scheduler;
        this.restoProperties = restoProperties;
    }

    @Override
    public void initialize() {
        // In developer sandbox mode the job is skipped unless a property explicitly enables it.
        if (LicenseService.isDeveloperSandboxMode() && !restoProperties.isKladrJobRunsWithDeveloperSandboxMode()) {
            LOG.debug("Kladr synchronization job won't start in developer's sandbox mode.");
            return;
        }

        JobDetail job = new JobDetail(JOB_NAME, GROUP_NAME, KladrSynchronizationJob.class);
        // A job added without a trigger must be durable, and durability also keeps it stored when
        // no trigger remains.
        job.setDurability(true);
        try {
            // With replace set to false, an already stored job with this name and group makes the
            // call throw.
            scheduler.addJob(job, false);
        } catch (SchedulerException e) {
            throw RestoException.wrap(e).format("Cannot add kladr synchronization job.");
        }

        // The long literal forces long arithmetic; for example, 3600 seconds gives 3,600,000 ms.
        final long repeatInterval = restoProperties.getKladrJobPeriodInSeconds() * 1000L;

        // With REPEAT_INDEFINITELY the trigger keeps firing at this interval until it is removed.
        SimpleTrigger trigger = new SimpleTrigger(TRIGGER_NAME, GROUP_NAME,
                SimpleTrigger.REPEAT_INDEFINITELY, repeatInterval);
        trigger.setJobName(JOB_NAME);
        trigger.setJobGroup(GROUP_NAME);

        try {
            scheduler.scheduleJob(trigger);
        } catch (SchedulerException e) {
            throw RestoException.wrap(e).format("Cannot reschedule kladr synchronization job.");
        }
    }

    @NotNull
    private final RestoProperties restoProperties;

    @NotNull
    private final Scheduler scheduler;
}
