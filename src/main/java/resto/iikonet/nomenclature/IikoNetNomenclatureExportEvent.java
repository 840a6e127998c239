/*
 * Persistent exchange event that shares the IikoNetExchangeEvent hierarchy, with rows of this kind
 * identified by the INNEE discriminator. Under the default single-table @Inheritance strategy,
 * rows are read through their fields and loaded without caching.
 */
package resto.iikonet.nomenclature;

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

/***
 * хранит последнюю выгруженную в иби версию номенклатуры
 */
@Entity
@Access(value = AccessType.FIELD)
@Inheritance
@DiscriminatorValue(value = "INNEE")
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
public class IikoNetNomenclatureExportEvent extends IikoNetExchangeEvent {
    /**
     * No-argument constructor used when the entity is instantiated for loading.
     */
    public IikoNetNomenclatureExportEvent() {
    }

    /**
     * Revision, date and iikoNet id are all stored by the base exchange event.
     */
    public IikoNetNomenclatureExportEvent(int revision, Date date, Guid iikoNetId) {
        super(revision, date, iikoNetId);
    }
}
