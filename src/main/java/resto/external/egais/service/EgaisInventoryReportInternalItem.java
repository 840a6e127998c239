/*
 * Describes one line of an internal store document for the inventory report: when it happened, at
 * which store, which product, its quantity both in primary units and converted to liters, and the
 * source document's id and number with an optional line comment. All fields are final and set once
 * by a constructor. The report groups these items by store in its writeoff map.
 */
package resto.external.egais.service;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Date;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.utils.DateUtils;

@DataClass
@SuppressWarnings("UnusedDeclaration")
public class EgaisInventoryReportInternalItem {
	/**
	 * Дата операции.
	 */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Date date;

	/**
	 * Склад.
	 */
    @NotNull
    @org.jetbrains.annotations.NotNull
	private final Store store;

	/**
	 * Продукт из строки операции.
	 */
    @NotNull
    @org.jetbrains.annotations.NotNull
	private final Product product;

	/**
	 * Количество в основных единицах измерения.
	 */
    @NotNull
    @org.jetbrains.annotations.NotNull
	private final BigDecimal amountInPrimaryUnits;

	/**
	 * Количество в пересчете на литры.
	 */
    @NotNull
    @org.jetbrains.annotations.NotNull
	private final BigDecimal amountInLiters;

	/**
	 * Идентификатор документа-источника.
	 */
    @NotNull
    @org.jetbrains.annotations.NotNull
	private final Guid documentId;

	/**
	 * Номер документа-источника.
	 */
    @NotNull
    @org.jetbrains.annotations.NotNull
	private final String documentNumber;

	@DefaultNull
	@Nullable
	private final String documentItemComment;

	protected EgaisInventoryReportInternalItem() {
		date = null;
		store = null;
		product = null;
		amountInPrimaryUnits = null;
		amountInLiters = null;
		documentId = null;
		documentNumber = null;
		documentItemComment = null;
	}

	/**
	 * Keeps the two amounts side by side without checking them against each other; any conversion
	 * from primary units to liters is done before this call.
	 */
	public EgaisInventoryReportInternalItem(@org.jetbrains.annotations.NotNull Date date,
											@org.jetbrains.annotations.NotNull Store store,
											@org.jetbrains.annotations.NotNull Product product,
											@org.jetbrains.annotations.NotNull BigDecimal amountInPrimaryUnits,
											@org.jetbrains.annotations.NotNull BigDecimal amountInLiters,
											@org.jetbrains.annotations.NotNull Guid documentId,
											@org.jetbrains.annotations.NotNull String documentNumber,
											@Nullable String documentItemComment) {
		// Only the date goes through DateUtils.copyDateNotNull; the remaining arguments are stored
		// as the same references the caller passed.
		this.date = DateUtils.copyDateNotNull(date);
		this.store = store;
		this.product = product;
		this.amountInPrimaryUnits = amountInPrimaryUnits;
		this.amountInLiters = amountInLiters;
		this.documentId = documentId;
		this.documentNumber = documentNumber;
		this.documentItemComment = documentItemComment;
	}


	/**
	 * Returns the stored Date object itself, and Date is mutable, so a caller that changes it
	 * changes this item.
	 */
	@org.jetbrains.annotations.NotNull
	public Date getDate() {
		return date;
	}

	@org.jetbrains.annotations.NotNull
	public Store getStore() {
		return store;
	}

	@org.jetbrains.annotations.NotNull
	public Product getProduct() {
		return product;
	}

	@org.jetbrains.annotations.NotNull
	public BigDecimal getAmountInPrimaryUnits() {
		return amountInPrimaryUnits;
	}

	@org.jetbrains.annotations.NotNull
	public BigDecimal getAmountInLiters() {
		return amountInLiters;
	}

	@org.jetbrains.annotations.NotNull
	public Guid getDocumentId() {
		return documentId;
	}

	@org.jetbrains.annotations.NotNull
	public String getDocumentNumber() {
		return documentNumber;
	}

	/**
	 * May return null, so callers have to check the result before using it.
	 */
	@Nullable
	public String getDocumentItemComment() {
		return documentItemComment;
	}

	/**
	 * Uses Guava's toStringHelper, which prints the simple class name followed by name=value pairs
	 * in braces, in the order the add calls are made.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("date", date).add("store", store).add("product", product).
				add("amountInPrimaryUnits", amountInPrimaryUnits).
				add("amountInLiters", amountInLiters).
				add("documentId", documentId).add("documentNumber", documentNumber).toString();
	}
}
