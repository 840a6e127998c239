/*
 * Persists a VAT invoice tied to one restaurant order, extending the shared invoice base with
 * DetailedVatInvoiceItem lines and adding order data, payment amounts, flags and optional document
 * and code fields. The entity is read and written through its fields, cached as a root loaded by
 * LoadedDocuments.Loader, and indexed on the orderId column so invoices can be found by order. The
 * public constructor sets only the required values; everything else starts at its default and is
 * changed later through setters.
 */
package resto.back.vatinvoice.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.LoadedDocuments;
import resto.back.store.WithSplitVat;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;

/**
 * НД, выбираемая по заказу
 */
@Entity
@Access(value = AccessType.FIELD)
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@FrontSourceEntity
@TableIndexes(@TableIndex(columnNames = "orderId"))
public class DetailedVatInvoice extends AbstractVatInvoice<DetailedVatInvoiceItem> implements WithSplitVat {
  /**
   * Property handle whose string is the orderId field name, the same name the column and the table
   * index use, so it must change together with the field.
   */
  public static final Property<Guid> ORDER_ID = new Property<Guid>("orderId");

  /**
   * Required for validation and mapped through the custom Guid Hibernate type instead of a default
   * mapping.
   */
  @NotNull
  @Type(type = "resto.db.hibernate.type.GuidType")
  @org.jetbrains.annotations.NotNull
  private Guid orderId;
  @NotNull
  @org.jetbrains.annotations.NotNull
  private Date closeTime;
  private boolean fpm;
  /**
   * Declared with a false default, which is also the value a freshly constructed invoice holds.
   */
  @DefaultBool(false)
  private boolean storned;

  @DefaultBool(false)
  private boolean splitVat;

  /**
   * Payment amounts keyed by Guid and kept in a single column through XMLSerializableType. The
   * className and fieldName parameters name this class and field for that type, so they must be
   * updated if either is renamed. A new invoice starts with an empty map, never null.
   */
  @NotNull
  @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
    @Parameter(name = "className", value = "DetailedVatInvoice"),
    @Parameter(name = "fieldName", value = "payments")})
  @org.jetbrains.annotations.NotNull
  private Map<Guid, BigDecimal> payments = new HashMap<>();

  /**
   * Stored as the enum constant's name, as EnumType.STRING does, in a column of at most 40
   * characters. Renaming a constant therefore changes which stored rows it matches, and every
   * constant name must fit in 40 characters.
   */
  @Column(length = 40)
  @Enumerated(value = EnumType.STRING)
  @DefaultNull
  @Nullable
  private PaCompanyDocumentType paDocumentType;

  /**
   * Optional, null unless set, with the column limited to 20 characters.
   */
  @Column(length = 20)
  @DefaultNull
  @Nullable
  private String paDocumentNumber;

  /**
   * Like cigCode below, an optional string with a 15-character column that stays null unless set.
   */
  @Column(length = 15)
  @DefaultNull
  @Nullable
  private String cupCode;

  @Column(length = 15)
  @DefaultNull
  @Nullable
  private String cigCode;

  /**
   * Служебный конструктор
   */
  @ConstructorWithoutArgs
  protected DetailedVatInvoice() {
  }

  /**
   * Takes the values every invoice needs plus the order link and close time. Afterwards fpm,
   * storned and splitVat are false, payments is an empty map, and the four optional document
   * fields are null.
   */
  public DetailedVatInvoice(
          @org.jetbrains.annotations.NotNull Guid id,
          @org.jetbrains.annotations.NotNull String documentNumber,
          @org.jetbrains.annotations.NotNull Date dateIncoming,
          @org.jetbrains.annotations.NotNull Guid customerId,
          @org.jetbrains.annotations.NotNull DepartmentEntity department,
          @org.jetbrains.annotations.NotNull Guid orderId,
          @org.jetbrains.annotations.NotNull Date closeTime) {
    super(id, documentNumber, dateIncoming, customerId, department);
    this.orderId = orderId;
    this.closeTime = closeTime;
  }

  /**
   * Заказ ресторана, для которого создан документ
   *
   * @return заказ ресторана
   */
  @org.jetbrains.annotations.NotNull
  public Guid getOrderId() {
    return orderId;
  }

  public void setOrderId(@org.jetbrains.annotations.NotNull Guid orderId) {
    this.orderId = orderId;
  }

  /**
   * Время закрытия заказа
   *
   * @return время закрытия заказа
   */
  @org.jetbrains.annotations.NotNull
  public Date getCloseTime() {
    return closeTime;
  }

  public void setCloseTime(@org.jetbrains.annotations.NotNull Date closeTime) {
    this.closeTime = closeTime;
  }

  public boolean isFpm() {
    return fpm;
  }

  public void setFpm(boolean fpm) {
    this.fpm = fpm;
  }

  public boolean isStorned() {
    return storned;
  }

  public void setStorned(boolean storned) {
    this.storned = storned;
  }

  @Override
  public boolean isSplitVat() {
    // Implements WithSplitVat from the persisted flag, which is false unless setSplitVat changed
    // it.
    return splitVat;
  }

  public void setSplitVat(boolean splitVat) {
    this.splitVat = splitVat;
  }

  /**
   * @return Список платежей, соответствующий этой накладной
   */
  @SuppressWarnings("ReturnOfCollectionOrArrayField")
  @org.jetbrains.annotations.NotNull
  public Map<Guid, BigDecimal> getPayments() {
    // Returns the stored map itself rather than a copy, so a caller that puts or removes entries
    // changes this invoice's payments directly.
    return payments;
  }

  public void setPayments(@org.jetbrains.annotations.NotNull Map<Guid, BigDecimal> payments) {
    // Keeps the caller's map as the invoice's own state, so later changes the caller makes to that
    // map also show up here.
    this.payments = payments;
  }

  @Nullable
  public PaCompanyDocumentType getPaDocumentType() {
    return paDocumentType;
  }

  public void setPaDocumentType(@Nullable PaCompanyDocumentType paDocumentType) {
    this.paDocumentType = paDocumentType;
  }

  @Nullable
  public String getPaDocumentNumber() {
    return paDocumentNumber;
  }

  public void setPaDocumentNumber(@Nullable String paDocumentNumber) {
    this.paDocumentNumber = paDocumentNumber;
  }

  @Nullable
  public String getCupCode() {
    return cupCode;
  }

  public void setCupCode(@Nullable String cupCode) {
    this.cupCode = cupCode;
  }

  @Nullable
  public String getCigCode() {
    return cigCode;
  }

  public void setCigCode(@Nullable String cigCode) {
    this.cigCode = cigCode;
  }
}
