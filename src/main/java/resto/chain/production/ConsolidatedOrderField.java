/*
 * Describes one line of a consolidated order: where the product comes from, where it goes, how
 * much is needed, and which production order and tab line produced it. The source is either a
 * store or a supplier, never both and never neither. The full constructor enforces this; the
 * no-arg constructor and the setters do not. Most fields have setters, but the tab, container,
 * comment and position fields can be set only through the constructor.
 */
package resto.chain.production;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.User;

@DataClass
public class ConsolidatedOrderField {

    /**
     * Guid заказа из планирования, с которого пришла строчка.
     */
    private Guid productionOrderDocumentID;

    /**
     * Склад "откуда" берем продукты.
     */
    @Nullable
    private Store storeFrom;

    /**
     * Поставщик.
     */
    @Nullable
    private User supplierFrom;

    /**
     * Подразделение "куда" отправляем.
     */
    private DepartmentEntity departmentTo;

    /**
     * Склад "куда" отправляем.
     */
    private Store storeTo;

    /**
     * Продукт, информация по которому указана в этой записи.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Product product;

    /**
     * Количество продукта по данным кухни и недостачи.
     */
    private BigDecimal amount;

    /**
     * Исходное количество продукта по данным кухни.
     */
    private BigDecimal amountOriginal;

    /**
     * Количество продукта по данным недостачи.
     */
    private BigDecimal realAmount;

    /**
     * Остатки на складе.
     */
    private BigDecimal remainder;

    /**
     * Guid строчки счета, которая привела к попаданию этой строчки в сводный заказ.
     */
    private Guid containerId;

    /**
     * Название счета, которое привело к появлению в сводном заказе строчки с этим продуктом.
     */
    private String tabName;

    /**
     * Номер счета, которое привело к появлению в сводном заказе строчки с этим продуктом.
     */
    private int tabNum;

    /**
     * Guid элемента номенклатуры.
     */
    private Guid containerGuid;

    /**
     * Комментарий пользователя.
     */
    private String comment;

    /**
     * Номер строки в документе.
     */
    private Integer position;

    /**
     * Skips the source check entirely, so both storeFrom and supplierFrom are null until the
     * fields are filled. tabNum is 0 here.
     */
    @ConstructorWithoutArgs
    protected ConsolidatedOrderField() {
    }

    /**
     * containerGuid and containerId are both Guids in distant parameter slots, with containerId
     * last. Swapping them compiles without error, so check their order at call sites. amount is
     * the combined kitchen and shortage quantity, amountOriginal is the kitchen figure alone, and
     * realAmount is the shortage figure.
     */
    public ConsolidatedOrderField(Guid productionOrderDocumentID,
            @Nullable Store storeFrom,
            @Nullable User supplierFrom,
            DepartmentEntity departmentTo,
            Store storeTo,
            @org.jetbrains.annotations.NotNull Product product,
            BigDecimal amount,
            BigDecimal amountOriginal,
            BigDecimal realAmount,
            BigDecimal remainder,
            String tabName,
            int tabNum,
            Guid containerGuid, String comment, Integer position, Guid containerId) {
        // The comparison is true when both are null (true == true) or both are set (false ==
        // false), and either case throws. A store with a null supplier gives false == true and
        // passes; so does a null store with a supplier.
        if ((storeFrom == null) == (supplierFrom == null)) /* XNOR */ {
            throw new IllegalArgumentException(String.format("One and only one of parameters 'storeFrom', " +
                    "'supplierFrom' must be null. Actual values were: storeFrom = [%s], supplierFrom = [%s].",
                    storeFrom, supplierFrom));
        }
        // Every field is assigned only after the check passes, so a rejected call leaves no partly
        // built object.
        this.productionOrderDocumentID = productionOrderDocumentID;
        this.storeFrom = storeFrom;
        this.supplierFrom = supplierFrom;
        this.departmentTo = departmentTo;
        this.storeTo = storeTo;
        this.product = product;
        this.amount = amount;
        this.amountOriginal = amountOriginal;
        this.realAmount = realAmount;
        this.remainder = remainder;
        this.tabName = tabName;
        this.tabNum = tabNum;
        this.containerGuid = containerGuid;
        this.comment = comment;
        this.position = position;
        this.containerId = containerId;
    }

    public Guid getContainerId() {
        return containerId;
    }

    @Nullable
    public Store getStoreFrom() {
        return storeFrom;
    }

    /**
     * No check runs here. For example, calling setStoreFrom(null) on a line built with a store and
     * no supplier leaves both sources null.
     */
    public void setStoreFrom(@Nullable Store storeFrom) {
        this.storeFrom = storeFrom;
    }

    public DepartmentEntity getDepartmentTo() {
        return departmentTo;
    }

    public void setDepartmentTo(DepartmentEntity departmentTo) {
        this.departmentTo = departmentTo;
    }

    /**
     * Marked nullable even though the constructor parameter storeTo carries no annotation, so
     * callers should expect null.
     */
    @Nullable
    public Store getStoreTo() {
        return storeTo;
    }

    public void setStoreTo(@Nullable Store storeTo) {
        this.storeTo = storeTo;
    }

    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        return product;
    }

    /**
     * The annotation is the only guard here, because the setter itself does not reject null.
     */
    public void setProduct(@org.jetbrains.annotations.NotNull Product product) {
        this.product = product;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmountOriginal() {
        return amountOriginal;
    }

    public void setAmountOriginal(BigDecimal amountOriginal) {
        this.amountOriginal = amountOriginal;
    }

    public BigDecimal getRealAmount() {
        return realAmount;
    }

    public void setRealAmount(BigDecimal realAmount) {
        this.realAmount = realAmount;
    }

    public BigDecimal getRemainder() {
        return remainder;
    }

    public void setRemainder(BigDecimal remainder) {
        this.remainder = remainder;
    }

    public Guid getProductionOrderDocumentID() {
        return productionOrderDocumentID;
    }

    public void setProductionOrderDocumentID(Guid productionOrderDocumentID) {
        this.productionOrderDocumentID = productionOrderDocumentID;
    }

    public String getTabName() {
        return tabName;
    }

    /**
     * Being a primitive int, this returns 0 rather than null when the field was never set.
     */
    public int getTabNum() {
        return tabNum;
    }

    public Guid getContainerGuid() {
        return containerGuid;
    }

    /**
     * No setter exists, so the comment can be changed only by building a new line.
     */
    public String getComment() { return comment; }

    /**
     * Boxed Integer, so this may return null, for example after the no-arg constructor.
     */
    public Integer getPosition() {
        return position;
    }
}
