/*
 * Concrete customers exchange event for the iikoBiz exchange. It is stored in the shared hierarchy
 * table under discriminator value IBCEE and loaded without caching.
 */
package resto.iikonet.customers;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.NonCachingHibernateEntityLoader;

@Entity
@Inheritance
@DiscriminatorValue("IBCEE")
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@Access(AccessType.FIELD)
public class IikoBizCustomersExchangeEvent extends CustomersExchangeEvent {
    /**
     * Lets the persistence layer create instances, while other code must supply revisions, date
     * and server id.
     */
    private IikoBizCustomersExchangeEvent() {
    }

    public IikoBizCustomersExchangeEvent(final int lastExportedRevision, final long lastImportedRevision, final Date lastExchangeDate, final Guid serverId) {
        super(lastExportedRevision, lastImportedRevision, lastExchangeDate, serverId);
    }
}
