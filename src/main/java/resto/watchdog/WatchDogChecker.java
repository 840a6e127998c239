/*
 * One periodic check of the watchdog: its id, whether it may run before the server has started,
 * and the check itself (a null result counts as success).
 */
package resto.watchdog;

import org.jetbrains.annotations.NotNull;

public interface WatchDogChecker {

    @NotNull
    String getId();

    boolean canRunWhileStarting();

    CheckResult performCheck();
}
