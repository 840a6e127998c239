/*
 * Persistent, cached entity that links a CRM card to the DiscountCard made for it. Both sides are
 * required: the discount card through the constructor, and the CRM card through the getter, which
 * throws when the card is missing.
 */
package resto.crm.counteragents.processor.discount;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.RestoException;
import resto.crm.counteragents.model.CrmCard;
import resto.crm.counteragents.processor.AbstractCrmCardMapping;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.front.card.DiscountCard;

@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
public class CrmDiscountMapping
	extends AbstractCrmCardMapping
{
	/**
	 * Stored as a reference through a custom Hibernate type; it is final and assigned only in the
	 * constructors.
	 */
	@NotNull
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	@org.jetbrains.annotations.NotNull
	private final DiscountCard discountCard;

	@SuppressWarnings("unused")
	protected CrmDiscountMapping()
	{
		// The final field has to be assigned here; with field access, Hibernate sets the field
		// directly when it loads the entity.
		discountCard = null;
	}

	public CrmDiscountMapping(@org.jetbrains.annotations.NotNull CrmCard crmCard,
		@org.jetbrains.annotations.NotNull DiscountCard discountCard)
	{
		super(crmCard);
		this.discountCard = discountCard;
	}

	public @org.jetbrains.annotations.NotNull DiscountCard getDiscountCard()
	{
		return discountCard;
	}

	/**
	 * Narrows the superclass getter to non-null, so callers such as CrmDiscountCardWrapper can use
	 * the card id without a null check.
	 */
	@Override
	public @org.jetbrains.annotations.NotNull CrmCard getCrmCard()
	{
		CrmCard card = super.getCrmCard();
		if(card == null)
		{
			throw RestoException.format("Discount mapping cannot exist with null card");
		}
		return card;
	}
}
