/*
 * Scheduled cost recomputation: cost correction settings with a cron, saved through restoSetup, put the
 * cost-correction trigger on the server's Quartz scheduler; the job it fires (CostCorrectionJob, a forced
 * recomputation of every store and product in a store session) runs to its end without failing; settings
 * without a cron take the trigger off again. A forced correction that fails on an unknown store name leaves
 * no forced flag behind.
 */
package resto.back.store.recompute.service.slidingavg;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Scheduler;

import resto.config.RestoSetupService;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static resto.back.store.StoreRpc.fixture;
import static resto.back.store.StoreRpc.op;

class CostCorrectionJobTest {

    private static void settings(String cron) {
        op(RestoSetupService.class, "setCostCorrectionSettings",
                "isDistributeCostCorrections", true, "costCorrectionCronExpression", cron);
    }

    @Test
    void cronTriggerFiresCostCorrection() throws Exception {
        fixture();
        final Scheduler scheduler = RestoServiceLocator.get(Scheduler.class);
        final CompletableFuture<JobExecutionException> run = new CompletableFuture<>();
        final JobListener listener = new JobListener() {
            @Override
            public String getName() {
                return "CostCorrectionJobTest";
            }

            @Override
            public void jobToBeExecuted(JobExecutionContext context) {
            }

            @Override
            public void jobExecutionVetoed(JobExecutionContext context) {
            }

            @Override
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException error) {
                if (context.getJobInstance() instanceof CostCorrectionJob) {
                    run.complete(error);
                }
            }
        };
        scheduler.addGlobalJobListener(listener);
        try {
            settings("0 0 3 * * ?");
            final CronTrigger trigger = (CronTrigger) scheduler.getTrigger("costCorrectionTrigger", "DEFAULT");
            assertEquals("0 0 3 * * ?", trigger.getCronExpression());

            scheduler.triggerJob(trigger.getJobName(), trigger.getJobGroup());
            assertNull(run.get(60, TimeUnit.SECONDS));

            settings("");
            assertNull(scheduler.getTrigger("costCorrectionTrigger", "DEFAULT"));
        } finally {
            scheduler.removeGlobalJobListener(listener.getName());
        }
    }

    @Test
    void unknownStoreNameLeavesNoForcedCorrection() {
        fixture();
        assertThrows(RuntimeException.class, () -> CostCorrectionHelper.correct(
                false, true, false, false, false, "no such store", null, null));
        assertFalse(RestoServiceLocator.get(RestoExecutor.class).execNow(CostCorrectionHelper::isForceCostCorrection));
    }
}
