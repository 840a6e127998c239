/*
 * Provides a JPA mapped superclass that adds an optional many-to-one link to a CrmCard to any
 * cached entity, stored through field access. Subclasses set the card in the constructor and can
 * change it later through the protected setter.
 */
package resto.crm.counteragents.processor;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

import org.jetbrains.annotations.Nullable;

import resto.crm.counteragents.model.CrmCard;
import resto.db.CachedEntity;
import resto.db.Guid;

/**
 * Базовый класс для маппингов к {@link resto.crm.counteragents.model.CrmCard}, т.е. таких сущностей, у которых
 * может быть привязка к карте.
 */
@MappedSuperclass
@Access(value=AccessType.FIELD)
public abstract class AbstractCrmCardMapping extends CachedEntity {

    @ManyToOne
	private CrmCard crmCard;

	/**
	 * Always returns 0 at this level; subclasses can override it.
	 */
	public int getItemsCount() {
	    return 0;
	}


	/**
	 * No-argument constructor for the persistence layer: the card stays null and no Guid is passed
	 * to the parent constructor, unlike the public-facing constructor below.
	 */
	protected AbstractCrmCardMapping() {
		this.crmCard = null;
	}

	/**
	 * Создает маппинг с новым Guid, привязанный к указанной карте.
	 */
	protected AbstractCrmCardMapping(final @Nullable CrmCard crmCard) {
		super(Guid.next());
		this.crmCard = crmCard;
	}

	/**
	 * Клубная карта, к которой привязана сущность. Может быть null.
	 */
	@Nullable
	public CrmCard getCrmCard() {
		return this.crmCard;
	}
	
	protected void setCrmCard(CrmCard crmCard){
	   this.crmCard = crmCard;
	} 
}
