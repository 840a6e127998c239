/*
 * Describes one journal entry: when it happened (date), how much (amount), which EgaisProductInfo
 * it concerns, and an fsRarId string. Every field is a plain property with a getter and setter.
 * Only the date goes through DateUtils.copyDate, in both the constructor and setDate. The amount,
 * product and id are stored exactly as passed.
 */
package resto.external.egais.model.journal;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.external.egais.model.EgaisProductInfo;
import resto.utils.DateUtils;

@DataClass
public class AlcoholJournalItem
{
	@NotNull
	private java.util.Date date;

	@NotNull
	private java.math.BigDecimal amount;

	@NotNull
	private java.lang.String fsRarId;
	
	@NotNull
	private EgaisProductInfo egaisProduct;

	@ConstructorWithoutArgs
	protected AlcoholJournalItem()
	{
		date = null;
		amount = null;
		egaisProduct = null;
		fsRarId = null;
	}

	/**
	 * Assignment order does not matter here; no field depends on another.
	 */
	public AlcoholJournalItem(@NotNull java.util.Date date, @NotNull java.math.BigDecimal amount, @NotNull EgaisProductInfo egaisProduct, @NotNull java.lang.String fsRarId)
	{
		this.fsRarId = fsRarId;
		this.date = DateUtils.copyDate(date);
		this.amount = amount;
		this.egaisProduct = egaisProduct;
	}

	@NotNull
	public java.util.Date getDate()
	{
		return this.date;
	}
	
	public void setDate(@NotNull java.util.Date date)
	{
		this.date = DateUtils.copyDate(date);
	}
	
	@NotNull
	public java.math.BigDecimal getAmount()
	{
		return this.amount;
	}
	
	public void setAmount(@NotNull java.math.BigDecimal amount)
	{
		this.amount = amount;
	}

	@NotNull
	public java.lang.String getFsRarId()
	{
		return this.fsRarId;
	}
	
	public void setFsRarId(@NotNull java.lang.String fsRarId)
	{
		this.fsRarId = fsRarId;
	}

	@NotNull
	public EgaisProductInfo getEgaisProduct()
	{
		return this.egaisProduct;
	}
	
	public void setEgaisProduct(@NotNull EgaisProductInfo egaisProduct)
	{
		this.egaisProduct = egaisProduct;
	}
}
