/*
 * Stored link from one CRM card to one iiko card id, cached as a root entity and persisted by
 * field access. The iiko card id is fixed at construction, and reading the card of a mapping that
 * has none fails with an exception instead of returning null.
 */
package resto.crm.counteragents.processor.iikoCard;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.RestoException;
import resto.crm.counteragents.model.CrmCard;
import resto.crm.counteragents.processor.AbstractCrmCardMapping;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;

/**
 * Маппинг для крм карты айко
 */
@Entity
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@Access(AccessType.FIELD)
public class CrmIikoCardMapping extends AbstractCrmCardMapping {

    @NotNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @org.jetbrains.annotations.NotNull
    private final Guid iikoCardId;

    /* для hibernate */
    protected CrmIikoCardMapping() {
        // Only the persistence layer uses this constructor; the final field is filled from the
        // stored row, so the null here is never the value read back.
        this.iikoCardId = null;
    }

    public CrmIikoCardMapping(@org.jetbrains.annotations.NotNull CrmCard crmCard,
                              @org.jetbrains.annotations.NotNull Guid iikoCardId) {
        super(crmCard);
        this.iikoCardId = iikoCardId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getIikoCardId() {
        return iikoCardId;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public CrmCard getCrmCard() {
        // The base class may hold a null card; this override turns that case into a RestoException
        // so callers can rely on a non-null result.
        CrmCard crmCard = super.getCrmCard();
        if (crmCard != null) {
            return crmCard;
        }

        throw RestoException.format("IikoCard mapping cannot exist with null card");
    }

}
