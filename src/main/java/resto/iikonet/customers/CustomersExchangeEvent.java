/*
 * Persisted base record of a customers exchange with a server. It adds to the exported revision,
 * exchange date and server id kept by the parent the last revision imported back from that server.
 * Subclasses are entities in the same inheritance hierarchy and are loaded without caching.
 */
package resto.iikonet.customers;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.iikonet.IikoNetExchangeEvent;

@Entity
@Inheritance
@Access(AccessType.FIELD)
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
public abstract class CustomersExchangeEvent extends IikoNetExchangeEvent {
    /**
     * -1 means nothing has been imported yet; both the no-arg constructor and resetServer put it
     * back there.
     */
    private long lastImportedRevision;

    protected CustomersExchangeEvent() {
        lastImportedRevision = -1;
    }

    protected CustomersExchangeEvent(int lastExportedRevision, long lastImportedRevision, Date lastExchangeDate, Guid serverId) {
        super(lastExportedRevision, lastExchangeDate, serverId);
        this.lastImportedRevision = lastImportedRevision;
    }

    @Override
    public void resetServer(@NotNull Guid newServerId) {
        // After a switch to another server the old imported revision no longer applies, so it is
        // cleared once the parent call is done.
        super.resetServer(newServerId);
        lastImportedRevision = -1;
    }

    public long getLastImportedRevision() {
        return lastImportedRevision;
    }

    public void setLastImportedRevision(long lastImportedRevision) {
        this.lastImportedRevision = lastImportedRevision;
    }
}
