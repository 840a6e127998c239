/*
 * Extends the card mapping with a required many-to-one link to a CrmPerson, so every subclass
 * entity belongs to a client and may also point to a card. The person is fixed once the object is
 * built, because the field is final and has no setter. The card can still be changed through the
 * inherited protected setter.
 */
package resto.crm.counteragents.processor;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.crm.counteragents.model.CrmCard;
import resto.crm.counteragents.model.CrmPerson;

/**
 * Базовый класс для маппингов, которые привязаны к клиентам ({@link resto.crm.counteragents.model.CrmPerson}) и,
 * возможно, имеют привязку к клубной карте.
 */
@MappedSuperclass
@Access(value=AccessType.FIELD)
public abstract class AbstractCrmPersonWithCardMapping extends AbstractCrmCardMapping{

	@NotNull
    @ManyToOne
	@org.jetbrains.annotations.NotNull
	private final CrmPerson crmPerson;

    /**
     * Returns the same constant 0 as the parent; subclasses can override it again.
     */
    @Override
	public int getItemsCount() {
	    return 0;
	}

	protected AbstractCrmPersonWithCardMapping() {
		this.crmPerson = null;
	}

	/**
	 * Создает маппинг, привязанный к клиенту и, возможно, к карте.
	 */
	protected AbstractCrmPersonWithCardMapping(final @org.jetbrains.annotations.NotNull CrmPerson crmPerson, final @Nullable CrmCard crmCard) {
		super(crmCard);
		this.crmPerson = crmPerson;
	}


	/**
	 * Клиент, к которому привязана сущность.
	 */
	@org.jetbrains.annotations.NotNull
	public CrmPerson getCrmPerson() {
		return this.crmPerson;
	}
}
