/*
 * Carries a CrmCard together with optional nested beans for a discount card and an iiko card. The
 * main card is fixed at construction, while the nested beans are set afterwards. setBackReferences
 * has to run after setDiscountCard, because it copies the main card's ID only into a discount bean
 * that is already present.
 */
package resto.crm.counteragents.processor;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.crm.counteragents.model.CrmCard;
import resto.crm.counteragents.processor.discount.CrmDiscountCardWrapper;
import resto.crm.counteragents.processor.iikoCard.CrmIikoCardWrapper;
import resto.db.DataClass;

/**
 * Бин данных для {@link CrmCard} вместе с вложенными бинами скидочной карты и iiko-карты.
 */
@DataClass
public class CrmCardWrapper {

	@NotNull
	@org.jetbrains.annotations.NotNull
	private final CrmCard crmCard;


	/** Бин скидочной карты. */
	@Nullable
	private CrmDiscountCardWrapper discountCard;

	/** Бин iiko-карты. */
	@Nullable
	private CrmIikoCardWrapper iikoCard;


	/**
	 * Leaves crmCard null, so calling setBackReferences on such an instance while a discount bean
	 * is set would throw a NullPointerException.
	 */
	protected CrmCardWrapper(){
		crmCard = null;
	}

	/** Основной конструктор. */
	public CrmCardWrapper(@org.jetbrains.annotations.NotNull CrmCard crmCard){
		super();
		this.crmCard = crmCard;
	}

	@org.jetbrains.annotations.NotNull
	public CrmCard getCrmCard(){
		return crmCard;
	}

	@Nullable
	public CrmDiscountCardWrapper getDiscountCard(){
		return discountCard;
	}

	public void setDiscountCard(@Nullable CrmDiscountCardWrapper discountCard){
		this.discountCard = discountCard;
	}

	@Nullable
	public CrmIikoCardWrapper getIikoCard(){
		return iikoCard;
	}

	public void setIikoCard(@Nullable CrmIikoCardWrapper iikoCard){
		this.iikoCard = iikoCard;
	}

	/**
	 * Проставить во вложенной скидочной карте ссылку на ID основной карты.
	 */
	public void setBackReferences(){

		// Only the discount bean gets the back reference, and the iiko bean is left untouched;
		// with no discount bean the method does nothing.
		if (discountCard != null){
			discountCard.setCrmCardId(crmCard.getId());
		}

	}
}
