/*
 * Carries a DiscountCard reference with its modification type and the id of the CRM card it
 * belongs to. The mapping constructor marks the wrapper IGNORE and copies the CRM card id. The
 * other constructors leave the id unset until setCrmCardId is called.
 */
package resto.crm.counteragents.processor.discount;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.crm.counteragents.processor.AbstractEnityWrapper;
import resto.crm.counteragents.processor.CrmModificationType;
import resto.db.ByValue;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.card.DiscountCard;

@DataClass
public class CrmDiscountCardWrapper
	extends AbstractEnityWrapper<DiscountCard>
{
	/**
	 * Not persisted and null until set; getCrmCardId fails instead of returning null.
	 */
	@Transient
	private Guid crmCardId;

	@SuppressWarnings("unused")
	protected CrmDiscountCardWrapper()
	{
		super(null);
	}

	public CrmDiscountCardWrapper(@NotNull CrmModificationType actionType, @NotNull ByValue<DiscountCard> value)
	{
		super(actionType, value);
	}

	public CrmDiscountCardWrapper(@NotNull CrmDiscountMapping mapping)
	{
		super(CrmModificationType.IGNORE, ByValue.wrap(mapping.getDiscountCard()));
		this.crmCardId = mapping.getCrmCard().getId();
	}

	public @NotNull Guid getCrmCardId()
	{
		if (crmCardId == null)
		{
			// Failing here means callers such as the person processor's mapping check never get a
			// null id.
			throw RestoException.format("CrmCard id is not specified for %s", toString());
		}
		return crmCardId;
	}

	public void setCrmCardId(@NotNull Guid crmCardId)
	{
		this.crmCardId = crmCardId;
	}
}
