/*
 * Declares the persistent base for one line of an external document: its position number, linked
 * and supplier products, unit, container, several quantities, price and comment. Setters assign
 * fields directly, and NumComparator orders lines by position for the sorted items list of
 * AbstractExternalDocument.
 */
package resto.external;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.Guid;

/**
 * Общий класс для позиций документов, получаемых от систем внешней интеграции
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractExternalDocumentItem extends Entity {
    /**
     * Порядковый номер позиции накладной, начинается с 1
     */
    private int num;

    /**
     * Связанный продукт
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Product product;

    /**
     * Продукт в наименовании поставщика
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Product supplierProduct;

    /**
     * Единица измерения количества поставленной единицы продукта
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private MeasureUnit amountUnit;

    /**
     * Тара, в которой были получены товары
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid containerId;

    /**
     * Поставленное количество (по фактно пришедшим данным)
     */
    @DefaultNull
    @Nullable
    private BigDecimal incomingAmount;

    /**
     * Вычисленное количество (по заданным данным и коэффициентам сопоставления)
     */
    @DefaultNull
    @Nullable
    private BigDecimal amount;

    /**
     * Фактическое поставленное количество. Указывается вручную
     */
    @DefaultNull
    @Nullable
    private BigDecimal actualAmount;

    /**
     * Количество в единицах хранения
     */
    @DefaultNull
    @Nullable
    private BigDecimal amountInPrimaryUnit;

    /**
     * Nullable like the quantities; nothing here ties it to amount or actualAmount.
     */
    @DefaultNull
    @Nullable
    private BigDecimal price;

    /**
     * Mapped as a text column, like the document comments.
     */
    @DefaultNull
    @Type(type = "text")
    @Nullable
    private String comment;

    /**
     * (Only for inherited classes) Deserialization-only constructor.
     */
    protected AbstractExternalDocumentItem() {
    }

    /**
     * Sets only id, position and product; quantities, price, units and container stay null until
     * set.
     */
    protected AbstractExternalDocumentItem(Guid id, int num,
                                           @Nullable Product product) {
        super(id);
        this.num = num;
        this.product = product;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        // Position drives sort order and the document's getNextItemNum; two items with equal num
        // compare as equal under NumComparator.
        this.num = num;
    }

    public @Nullable Product getProduct() {
        return product;
    }

    public void setProduct(@Nullable Product product) {
        this.product = product;
    }

    public @Nullable Product getSupplierProduct() {
        return supplierProduct;
    }

    public void setSupplierProduct(@Nullable Product product) {
        this.supplierProduct = product;
    }

    public @Nullable MeasureUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(@Nullable MeasureUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public @Nullable Guid getContainerId() {
        return containerId;
    }

    public void setContainerId(@Nullable Guid containerId) {
        this.containerId = containerId;
    }

    public @Nullable BigDecimal getIncomingAmount() {
        return incomingAmount;
    }

    public void setIncomingAmount(@Nullable BigDecimal incomingAmount) {
        this.incomingAmount = incomingAmount;
    }

    public @Nullable BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(@Nullable BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * Prefers the manually entered actual amount and falls back to the calculated one: actual null
     * with amount 10 gives 10, actual 9 gives 9. If both are null, Objects.requireNonNull throws
     * NullPointerException.
     */
    public @NotNull BigDecimal getActualAmountOrAmount() {
        return actualAmount == null ? Objects.requireNonNull(amount) : actualAmount;
    }

    public @Nullable BigDecimal getActualAmount() {
        return actualAmount;
    }

    public void setActualAmount(@Nullable BigDecimal actualAmount) {
        this.actualAmount = actualAmount;
    }

    public @Nullable BigDecimal getAmountInPrimaryUnit() {
        return amountInPrimaryUnit;
    }

    public void setAmountInPrimaryUnit(@Nullable BigDecimal amountInPrimaryUnit) {
        this.amountInPrimaryUnit = amountInPrimaryUnit;
    }

    public @Nullable BigDecimal getPrice() {
        return price;
    }

    public void setPrice(@Nullable BigDecimal price) {
        this.price = price;
    }

    public @Nullable String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    public static class NumComparator implements Comparator<AbstractExternalDocumentItem> {
        @Override
        public int compare(AbstractExternalDocumentItem di1, AbstractExternalDocumentItem di2) {
            // Integer.compare avoids the overflow a subtraction could hit for extreme values;
            // equal nums return 0.
            return Integer.compare(di1.getNum(), di2.getNum());
        }
    }
}
