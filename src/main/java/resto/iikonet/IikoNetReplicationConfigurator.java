/*
 * Registers one iiko.net exchange job with the Quartz scheduler at startup and sets up its
 * repeating trigger. The job class, job name and trigger name come from the constructor and share
 * the fixed iikoNet group, so several configurators can run side by side. initialize stores the
 * job and schedules it only when replication with iiko.biz is enabled in the properties;
 * rescheduleReplication and unschedule change the timing later. Every step does nothing on chain
 * servers.
 */
package resto.iikonet;

import org.jetbrains.annotations.NotNull;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;

import resto.RestoException;
import resto.RestoProperties;
import resto.config.ServerComponent;
import resto.db.Transactional;
import resto.iikonet.job.AbstractIikoNetExchangeJob;
import resto.replication.ServerInstance;

/**
 * Класс для регистрации общих параметров репликации с iiko.net.
 */
public class IikoNetReplicationConfigurator implements ServerComponent {
    private static final String GROUP_NAME = "iikoNet";

    @NotNull
    private final Scheduler scheduler;
    @NotNull
    private final RestoProperties restoProperties;
    @NotNull
    private final String jobName;
    @NotNull
    private final Class<? extends AbstractIikoNetExchangeJob> jobClass;
    @NotNull
    private final String triggerName;

    public IikoNetReplicationConfigurator(@NotNull Scheduler scheduler,
                                          @NotNull RestoProperties restoProperties,
                                          @NotNull String jobName,
                                          @NotNull Class<? extends AbstractIikoNetExchangeJob> jobClass,
                                          @NotNull String triggerName) {
        this.scheduler = scheduler;
        this.restoProperties = restoProperties;
        this.jobName = jobName;
        this.jobClass = jobClass;
        this.triggerName = triggerName;
    }

    @Override
    public void initialize() {
        if (canReplicateToIikoNet()) {
            JobDetail jobDetail = new JobDetail(jobName, GROUP_NAME, jobClass);
            // Quartz stores a job without triggers only if it is durable, and here the job is
            // added first while the trigger is attached later or not at all.
            jobDetail.setDurability(true);
            try {
                // The false replace flag means an existing job with the same name and group is not
                // overwritten, and Quartz reports that case as a SchedulerException, which is
                // wrapped here.
                scheduler.addJob(jobDetail, false);
            } catch (SchedulerException e) {
                throw RestoException.wrap(e).format("Cannot add iiko.net replication job.");
            }
            // When replication is disabled the job stays stored without a trigger and does not run
            // until rescheduleReplication is called.
            if (restoProperties.isReplicationWithIikobizEnabled()) {
                rescheduleReplication(restoProperties.getReplicationWithIikobizPeriodInSeconds());
            }
        }
    }

    private boolean canReplicateToIikoNet() {
        return !ServerInstance.isChain();
    }

    @Transactional
    public void rescheduleReplication(long periodInSeconds) {
        if (canReplicateToIikoNet()) {
            // Drops any earlier trigger of the same name first, so scheduling the new one does not
            // clash with an existing trigger.
            unschedule();
            // The trigger repeats without limit and takes its interval in milliseconds, so a
            // period of 60 seconds becomes 60 * 1000 = 60000 ms between runs.
            SimpleTrigger trigger = new SimpleTrigger(triggerName, GROUP_NAME, SimpleTrigger.REPEAT_INDEFINITELY, periodInSeconds * 1000);
            // The trigger is linked to the stored job by name and group, so the job must already
            // have been added by initialize.
            trigger.setJobName(jobName);
            trigger.setJobGroup(GROUP_NAME);
            try {
                scheduler.scheduleJob(trigger);
            } catch (SchedulerException e) {
                throw RestoException.wrap(e).format("Cannot reschedule iiko.net replication job.");
            }
        }
    }

    @Transactional
    public void unschedule() {
        if (canReplicateToIikoNet()) {
            try {
                // Removes only this configurator's trigger and keeps the stored job, so a later
                // reschedule can attach a new trigger.
                scheduler.unscheduleJob(triggerName, GROUP_NAME);
            } catch (SchedulerException e) {
                throw RestoException.wrap(e).format("Cannot unschedule iiko.net replication job.");
            }
        }
    }
}
