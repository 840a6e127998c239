/*
 * The stored (singleton) state of the exchange with the UOC cloud service: how often to ask it
 * for updates, the web address it gave, and the last revision received from it.
 */
package resto.replication;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class UocReplicationState extends PersistedEntity {

    /**
     * The annotation value and the initializer are both 10, so keep the two equal when changing
     * either.
     */
    @DefaultNumber(10)
    @Updatable
    private int schedulePeriodInMinutes = 10;

    @DefaultNull
    @Updatable
    @Nullable
    private String webAddress;

    @DefaultNumber(0)
    @Updatable
    private long lastRevision;

    protected UocReplicationState() {
    }

    public UocReplicationState(@NotNull Guid id) {
        super(id);
    }

    public int getSchedulePeriodInMinutes() {
        return schedulePeriodInMinutes;
    }

    /**
     * Any int is accepted here, including zero or a negative period.
     */
    public void setSchedulePeriodInMinutes(int schedulePeriodInMinutes) {
        updating();
        this.schedulePeriodInMinutes = schedulePeriodInMinutes;
        update();
    }

    @Nullable
    public String getIikoWebAddress() {
        return webAddress;
    }

    public void setIikoWebAddress(@Nullable String webAddress) {
        updating();
        this.webAddress = webAddress;
        update();
    }

    public long getLastRevision() {
        return lastRevision;
    }

    public void setLastRevision(long lastRevision) {
        updating();
        this.lastRevision = lastRevision;
        update();
    }
}
