/*
 * Stores the link between a CRM person, the User account created from that person, and,
 * optionally, the CRM card used as that user's authorization card. The entity is cached as a root
 * entity through the caching Hibernate loader and is persisted by field access.
 */
package resto.crm.counteragents.processor.user;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.crm.counteragents.model.CrmCard;
import resto.crm.counteragents.model.CrmPerson;
import resto.crm.counteragents.processor.AbstractCrmPersonWithCardMapping;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.front.User;

/**
 * Связь между CrmPerson и user, созданным на его основе
 */
@Entity
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@Access(AccessType.FIELD)
public class CrmUserMapping extends AbstractCrmPersonWithCardMapping {

    /**
     * Reference to the linked user, stored through a reference entity type. It is non-null on
     * every path except the no-argument constructor.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private final User user;

    /** For Hibernate */
    @SuppressWarnings("UnusedDeclaration")
    protected CrmUserMapping() {
        super();
        // The field is final, so it must be assigned here. With field access, the persistence
        // layer writes the stored value straight into the field when an entity is loaded.
        this.user = null;
    }

    /**
     * The person and user are required. The card is null when the user has no CRM authorization
     * card.
     */
    public CrmUserMapping(@org.jetbrains.annotations.NotNull CrmPerson crmUser, @Nullable CrmCard crmCard,
            @org.jetbrains.annotations.NotNull User user) {
        super(crmUser, crmCard);
        this.user = user;
    }

    @org.jetbrains.annotations.NotNull
    public User getUser() {
        return user;
    }

    @Override
    public void setCrmCard(CrmCard crmCard) {
        super.setCrmCard(crmCard);
    }
}
