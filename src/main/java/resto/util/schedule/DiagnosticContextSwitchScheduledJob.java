/*
 * Wraps a job so it runs under a request token installed by the no-argument
 * MdcUtils.putRequestToken, then restores the caller's previous token and short token in a finally
 * block, even when the job throws.
 */
package resto.util.schedule;

import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.MdcUtils;

public class DiagnosticContextSwitchScheduledJob implements ScheduledJob {

    @NotNull
    private ScheduledJob originalJob;

    public DiagnosticContextSwitchScheduledJob(@NotNull ScheduledJob originalJob) {
        this.originalJob = originalJob;
    }

    @Override
    public void execute() {
        String oldToken = MdcUtils.getRequestToken();
        String oldShortToken = MdcUtils.getRequestShortToken();
        try {
            MdcUtils.putRequestToken();
            originalJob.execute();
        } finally {
            MdcUtils.putRequestToken(oldToken, oldShortToken);
        }
    }
}
