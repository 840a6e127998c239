/*
 * Persists one line of a detailed VAT invoice. It adds the dish's discount, increase, total sum
 * and amount, plus an optional position code, to the common line data of id, number, description
 * and tax category. The required BigDecimal values are set by the public constructor and can be
 * replaced through setters; none of them is computed or checked against the others here.
 */
package resto.back.vatinvoice.model;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.store.TaxCategory;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;

/**
 * Элемент детализированной накладной
 */
@Entity
@Access(value = AccessType.FIELD)
public class DetailedVatInvoiceItem extends AbstractVatInvoiceItem {
  /**
   * Required sums, copied as given with no rounding or scale change. A line built with 10.5 and
   * one built with 10.50 therefore hold values that BigDecimal.equals treats as different.
   */
  @NotNull
  @org.jetbrains.annotations.NotNull
  private BigDecimal discountSum;
  @NotNull
  @org.jetbrains.annotations.NotNull
  private BigDecimal increaseSum;
  @NotNull
  @org.jetbrains.annotations.NotNull
  private BigDecimal dishSum;
  @NotNull
  @org.jetbrains.annotations.NotNull
  private BigDecimal dishAmount;
  /**
   * Optional code, null by default and whenever the constructor receives null.
   */
  @DefaultNull
  @Nullable
  private String positionCode;

  /**
   * Служебный конструктор
   */
  @ConstructorWithoutArgs
  protected DetailedVatInvoiceItem() {
  }

  /**
   * Passes id, num, description and taxCategory to the base line, where description and
   * taxCategory may be null. It then stores the four required sums and the optional positionCode
   * unchanged.
   */
  public DetailedVatInvoiceItem(
          @org.jetbrains.annotations.NotNull Guid id,
          int num,
          @Nullable String description,
          @Nullable TaxCategory taxCategory,
          @org.jetbrains.annotations.NotNull BigDecimal discountSum,
          @org.jetbrains.annotations.NotNull BigDecimal increaseSum,
          @org.jetbrains.annotations.NotNull BigDecimal dishSum,
          @org.jetbrains.annotations.NotNull BigDecimal dishAmount,
          @Nullable String positionCode) {
    super(id, num, description, taxCategory);
    this.discountSum = discountSum;
    this.increaseSum = increaseSum;
    this.dishSum = dishSum;
    this.dishAmount = dishAmount;
    this.positionCode = positionCode;
  }

  /**
   * Скидка на позицию
   *
   * @return скидка
   */
  @org.jetbrains.annotations.NotNull
  public BigDecimal getDiscountSum() {
    return discountSum;
  }

  public void setDiscountSum(@org.jetbrains.annotations.NotNull BigDecimal discountSum) {
    this.discountSum = discountSum;
  }

  /**
   * Наценка на позицию
   *
   * @return наценка
   */
  @org.jetbrains.annotations.NotNull
  public BigDecimal getIncreaseSum() {
    return increaseSum;
  }

  public void setIncreaseSum(@org.jetbrains.annotations.NotNull BigDecimal increaseSum) {
    this.increaseSum = increaseSum;
  }

  /**
   * Общая сумма позиции
   *
   * @return сумма позиции
   */
  @org.jetbrains.annotations.NotNull
  public BigDecimal getDishSum() {
    return dishSum;
  }

  public void setDishSum(@org.jetbrains.annotations.NotNull BigDecimal dishSum) {
    this.dishSum = dishSum;
  }

  /**
   * Количество блюда
   *
   * @return количество блюда
   */
  @org.jetbrains.annotations.NotNull
  public BigDecimal getDishAmount() {
    return dishAmount;
  }

  public void setDishAmount(@org.jetbrains.annotations.NotNull BigDecimal dishAmount) {
    this.dishAmount = dishAmount;
  }

  @Nullable
  public String getPositionCode() {
    return positionCode;
  }

  public void setPositionCode(@Nullable String positionCode) {
    this.positionCode = positionCode;
  }
}
