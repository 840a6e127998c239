/*
 * Each instance is one persisted line of a returned incoming invoice, built on the generic invoice
 * item. It adds an income price and sum, an optional producer, an optional product size, a
 * required amount factor, a split-VAT flag and up to five optional embedded local tax records. The
 * full constructor hands the shared invoice values to the superclass, stores its own values and
 * only then runs the inherited price recomputation. Everything else is plain field access, except
 * the assembly chart correction, which this item type does not support.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Map;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.localTax.LocalTaxInfo;
import resto.back.store.producer.WithProducer;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.User;

@Entity
@Access(AccessType.FIELD)
public class IncomingReturnedInvoiceItem extends AbstractInvoiceItem<IncomingReturnedInvoice>
		implements WithProducer, AssemblyWriteoffItem, WithSplitVat, WithLocalTaxInfo {

	/**
	 * Optional producer, nullable in the column and stored through ReferenceEntityType as a
	 * reference to another entity.
	 */
	@DefaultNull
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	private @Nullable User producer;

	/**
	 * Validation requires this field, so every constructor path that yields a saved item must
	 * supply a non-null value.
	 */
	@NotNull
	private @org.jetbrains.annotations.NotNull BigDecimal incomePrice;

	@NotNull
	private @org.jetbrains.annotations.NotNull BigDecimal incomeSum;

	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	private @Nullable ProductSize productSize;

	/**
	 * The amount factor is required by validation just like the income price and sum.
	 */
	@NotNull
	private @org.jetbrains.annotations.NotNull BigDecimal amountFactor;

	/**
	 * The column defaults to false, and neither constructor sets it, so only setSplitVat turns it
	 * on.
	 */
	@DefaultBool(false)
	private boolean splitVat;

	/**
	 * The five local tax slots are independent optional embedded values, and no constructor fills
	 * any of them.
	 */
	@Embedded
	@DefaultNull
	private @Nullable LocalTaxInfo localTaxInfo1;

	@Embedded
	@DefaultNull
	private @Nullable LocalTaxInfo localTaxInfo2;

	@Embedded
	@DefaultNull
	private @Nullable LocalTaxInfo localTaxInfo3;

	@Embedded
	@DefaultNull
	private @Nullable LocalTaxInfo localTaxInfo4;

	@Embedded
	@DefaultNull
	private @Nullable LocalTaxInfo localTaxInfo5;

	/**
	 * This constructor is meant for the persistence layer. It nulls the validated fields, so an
	 * object made here is only complete once loaded values overwrite them.
	 */
	@ConstructorWithoutArgs
	protected IncomingReturnedInvoiceItem() {
		this.producer = null;
		this.incomePrice = null;
		this.incomeSum = null;
		this.productSize = null;
		this.amountFactor = null;
	}

	public IncomingReturnedInvoiceItem(int num, @org.jetbrains.annotations.NotNull Product product, Store store,
			@org.jetbrains.annotations.NotNull BigDecimal price,
			@org.jetbrains.annotations.NotNull BigDecimal amount, @Nullable BigDecimal sum,
			@Nullable MeasureUnit priceUnit, @Nullable MeasureUnit amountUnit, @Nullable Guid containerId,
			@org.jetbrains.annotations.NotNull IncomingReturnedInvoice document, @Nullable User producer,
			@org.jetbrains.annotations.NotNull BigDecimal incomePrice,
			@org.jetbrains.annotations.NotNull BigDecimal incomeSum, @Nullable ProductSize productSize,
			@org.jetbrains.annotations.NotNull BigDecimal amountFactor) {

		// The shared invoice values must go to the superclass first, because Java requires the
		// super call before any field assignment.
		super(num, product, store, price, amount, sum, priceUnit, amountUnit, containerId, document);
		this.producer = producer;
		this.incomePrice = incomePrice;
		this.incomeSum = incomeSum;
		this.productSize = productSize;
		this.amountFactor = amountFactor;

		// This runs only after every field of this class is assigned. If it ran earlier, it would
		// see the null values left by field initialisation.
		recomputeAndUpdatePriceWithoutNds();
	}

	@Override
	public @Nullable User getProducer() {
		return this.producer;
	}

	@Override
	public void setProducer(@Nullable User producer) {
		this.producer = producer;
	}

	public @org.jetbrains.annotations.NotNull BigDecimal getIncomePrice() {
		return this.incomePrice;
	}

	public void setIncomePrice(@org.jetbrains.annotations.NotNull BigDecimal incomePrice) {
		this.incomePrice = incomePrice;
	}

	public @org.jetbrains.annotations.NotNull BigDecimal getIncomeSum() {
		return this.incomeSum;
	}

	public void setIncomeSum(@org.jetbrains.annotations.NotNull BigDecimal incomeSum) {
		this.incomeSum = incomeSum;
	}

	@Override
	public @Nullable ProductSize getProductSize() {
		return this.productSize;
	}

	@Override
	public void setProductSize(@Nullable ProductSize productSize) {
		this.productSize = productSize;
	}

	@Override
	public @org.jetbrains.annotations.NotNull BigDecimal getAmountFactor() {
		return this.amountFactor;
	}

	@Override
	public void setAmountFactor(@org.jetbrains.annotations.NotNull BigDecimal amountFactor) {
		this.amountFactor = amountFactor;
	}

	/**
	 * The result is always null, because this item never carries corrected assembly chart items.
	 */
	@Override
	public @Nullable Map<Product, BigDecimal> getCorrectedAssemblyChartItems() {
		return null;
	}

	/**
	 * Any argument, null included, throws UnsupportedOperationException, so callers must not store
	 * corrections on this item type.
	 */
	@Override
	public void setCorrectedAssemblyChartItems(@Nullable Map<Product, BigDecimal> correctedAssemblyChartItems) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isSplitVat() {
		return this.splitVat;
	}

	public void setSplitVat(boolean splitVat) {
		this.splitVat = splitVat;
	}

	@Override
	public @Nullable LocalTaxInfo getLocalTaxInfo1() {
		return this.localTaxInfo1;
	}

	@Override
	public void setLocalTaxInfo1(@Nullable LocalTaxInfo ti) {
		this.localTaxInfo1 = ti;
	}

	@Override
	public @Nullable LocalTaxInfo getLocalTaxInfo2() {
		return this.localTaxInfo2;
	}

	@Override
	public void setLocalTaxInfo2(@Nullable LocalTaxInfo ti) {
		this.localTaxInfo2 = ti;
	}

	@Override
	public @Nullable LocalTaxInfo getLocalTaxInfo3() {
		return this.localTaxInfo3;
	}

	@Override
	public void setLocalTaxInfo3(@Nullable LocalTaxInfo ti) {
		this.localTaxInfo3 = ti;
	}

	@Override
	public @Nullable LocalTaxInfo getLocalTaxInfo4() {
		return this.localTaxInfo4;
	}

	@Override
	public void setLocalTaxInfo4(@Nullable LocalTaxInfo ti) {
		this.localTaxInfo4 = ti;
	}

	@Override
	public @Nullable LocalTaxInfo getLocalTaxInfo5() {
		return this.localTaxInfo5;
	}

	@Override
	public void setLocalTaxInfo5(@Nullable LocalTaxInfo ti) {
		this.localTaxInfo5 = ti;
	}
}
