/*
 * Runs a piece of work inside a store session: opens one unless the work is already inside one,
 * applies the template's settings to it (permission checks, warnings, cost recalculation), and
 * pushes the collected balance changes through it at the end. A session opened here is closed
 * here, whatever the outcome.
 */
package resto.back.store.recompute;

import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.RestoServiceLocator;

public class StoreSessionTemplate {

    private boolean permissionsEnabled;
    private boolean warningsEnabled;
    private boolean costsRecalculatingEnabled = true;

    private StoreSessionTemplate() {
    }

    @NotNull
    public static StoreSessionTemplate create() {
        return new StoreSessionTemplate();
    }

    /** Negative balances are checked against the user's permission. */
    @NotNull
    public StoreSessionTemplate enablePermissions() {
        this.permissionsEnabled = true;
        return this;
    }

    @NotNull
    public StoreSessionTemplate setEnableWarnings(boolean enableWarnings) {
        this.warningsEnabled = enableWarnings;
        return this;
    }

    @NotNull
    public StoreSessionTemplate disableStoreCostsRecalculating() {
        this.costsRecalculatingEnabled = false;
        return this;
    }

    public <T> T exec(@NotNull Callable<T> work) {
        StoreSessionAccessor accessor = RestoServiceLocator.get(StoreSessionAccessor.class);
        boolean opened = accessor.isOpened();
        try {
            if (!opened) {
                accessor.beginUpdate();
                StoreSession session = accessor.get();
                session.setPermissionsEnabled(permissionsEnabled);
                session.setWarningsEnabled(warningsEnabled);
                session.setCostsRecalculatingEnabled(costsRecalculatingEnabled);
            }
            T result = work.call();
            accessor.endUpdate();
            return result;
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        } finally {
            if (!opened)
                accessor.close();
        }
    }

    public void exec(@NotNull Runnable work) {
        exec(() -> {
            work.run();
            return null;
        });
    }
}
