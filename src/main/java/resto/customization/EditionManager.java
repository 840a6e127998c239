/*
 * Holds the edition the server runs as. The runtime manager sets it at start from the 'edition'
 * property ("default" for a restaurant server, "chain" for a chain server); until then the
 * default edition is current.
 */
package resto.customization;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.replication.ServerInstance;

public final class EditionManager implements EditionInfoProvider {
    public static final EditionManager INSTANCE = new EditionManager();

    @NotNull
    private volatile Edition current = new RmsEdition();

    private EditionManager() {
    }

    @NotNull
    public static EditionManager getInstance() {
        return INSTANCE;
    }

    @NotNull
    public Edition current() {
        return current;
    }

    @NotNull
    public String getEdition() {
        return current.getId();
    }

    public void setEdition(@NotNull String editionId) {
        if (RmsEdition.ID.equalsIgnoreCase(editionId)) {
            current = new RmsEdition();
        } else if (ChainEdition.ID.equalsIgnoreCase(editionId)) {
            current = new ChainEdition();
        } else {
            throw RestoException.format("Unknown edition '%s', expected '%s' or '%s'", editionId, RmsEdition.ID, ChainEdition.ID);
        }
    }

    @Override
    public boolean isCurrentEditionChain() {
        return current.isChain();
    }

    @Override
    public boolean isReplicatingRms() {
        return !current.isChain() && ServerInstance.getCurrent().isReplicatingRMS();
    }
}
