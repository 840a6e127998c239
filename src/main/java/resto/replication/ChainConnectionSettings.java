/*
 * The stored (singleton) settings of this restaurant server's connection to the chain server;
 * the remote server settings are null until the server is connected to a chain.
 */
package resto.replication;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ChainConnectionSettings extends PersistedEntity {

    @DefaultNull
    @Updatable
    @Nullable
    private RemoteServerSettings remoteServerSettings;

    protected ChainConnectionSettings() {
    }

    public ChainConnectionSettings(@NotNull Guid id) {
        super(id);
    }

    @Nullable
    public RemoteServerSettings getRemoteServerSettings() {
        return remoteServerSettings;
    }

    public void setRemoteServerSettings(@Nullable RemoteServerSettings remoteServerSettings) {
        updating();
        this.remoteServerSettings = remoteServerSettings;
        update();
    }
}
