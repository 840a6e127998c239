/*
 * Base for watchdog checkers: holds an id, which defaults to the runtime subclass's simple name,
 * and a canRunWhileStarting flag that subclasses assign and canRunWhileStarting() reports.
 */
package resto.watchdog;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractWatchDogChecker implements WatchDogChecker {

    @NotNull
    protected final String id;

    protected boolean canRunWhileStarting;

    protected AbstractWatchDogChecker() {
        this.id = this.getClass().getSimpleName();
    }

    protected AbstractWatchDogChecker(@NotNull String id) {
        this.id = id;
    }

    @NotNull
    @Override
    public final String getId() {
        return id;
    }

    @Override
    public boolean canRunWhileStarting() {
        return canRunWhileStarting;
    }
}
