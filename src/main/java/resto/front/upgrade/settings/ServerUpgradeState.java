/*
 * Persisted, cached record of the current upgrade stage, held as one ServerUpgradeStatus value.
 * The value changes only through setStatus, which puts the assignment between updating() and
 * update(), the same as the settings entity does.
 */
package resto.front.upgrade.settings;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ServerUpgradeState extends PersistedEntity {
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ServerUpgradeStatus status;

    @ConstructorWithoutArgs
    protected ServerUpgradeState()  {
        // Leaves status null despite its not-null annotation; only the public constructor supplies
        // a value.
        status = null;
    }

    public ServerUpgradeState(@org.jetbrains.annotations.NotNull Guid id,
            @org.jetbrains.annotations.NotNull ServerUpgradeStatus status) {
        super(id);
        this.status = status;
    }

    @org.jetbrains.annotations.NotNull
    public ServerUpgradeStatus getStatus() {
        return status;
    }

    public void setStatus(@org.jetbrains.annotations.NotNull ServerUpgradeStatus status) {
        updating();
        this.status = status;
        update();
    }

    @Override
    protected String toStringOverride() {
        // Puts the status in braces after the base entity text.
        return String.format("%s {%s}", super.toStringOverride(), status);
    }
}
