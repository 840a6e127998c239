/*
 * Runs a fixed list of jobs as a single job, in list order; an exception from one job stops the
 * jobs after it.
 */
package resto.util.schedule;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CoupledScheduledJob implements ScheduledJob {

    @NotNull
    private List<ScheduledJob> jobs;

    public CoupledScheduledJob(@NotNull List<ScheduledJob> jobs) {
        this.jobs = jobs;
    }

    @Override
    public void execute() {
        jobs.forEach(ScheduledJob::execute);
    }
}
