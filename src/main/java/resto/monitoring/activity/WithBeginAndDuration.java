/*
 * An activity (a request, a background task) with a start time and, once it has finished, its
 * duration in milliseconds.
 */
package resto.monitoring.activity;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WithBeginAndDuration {

    @NotNull
    Date getBeginDate();

    /**
     * Null while the activity is still running.
     */
    @Nullable
    Double getDurationMs();
}
