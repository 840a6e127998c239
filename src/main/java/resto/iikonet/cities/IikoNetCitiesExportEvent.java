/*
 * Persists the progress of the cities export as an IikoNetExchangeEvent entity subtype, told apart
 * by the discriminator value ICIEE. It adds no fields of its own; its constructors pass the
 * revision, date and server id to the parent.
 */
package resto.iikonet.cities;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.iikonet.IikoNetExchangeEvent;

@Entity
@Access(AccessType.FIELD)
@DiscriminatorValue(value = "ICIEE")
@Inheritance
@RootCachedEntity(loader  = NonCachingHibernateEntityLoader.class)
public class IikoNetCitiesExportEvent extends IikoNetExchangeEvent {
    /**
     * JPA needs a no-argument constructor to build entities it loads.
     */
    public IikoNetCitiesExportEvent() {
    }

    public IikoNetCitiesExportEvent(int lastExportedRevision, Date lastExchangeDate, Guid serverId) {
        super(lastExportedRevision, lastExchangeDate, serverId);
    }
}
