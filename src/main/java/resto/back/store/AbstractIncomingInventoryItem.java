/*
 * Persistent line item that records one product's recount within an incoming inventory document:
 * measure unit, net and gross counts, container data, a calculated balance, turnover, producer,
 * comment and a status. All subclasses share one table, told apart by the forced string "dtype"
 * discriminator column. The status field drives processing: the shared predicate and
 * validateBeforeProcessing both read it through shouldBeProcessed, so only SAVE items are picked
 * for processing and validated. Everything else is plain getters and setters that Hibernate fills
 * directly through field access.
 */
package resto.back.store;

import com.google.common.base.Predicate;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

import org.hibernate.annotations.DiscriminatorOptions;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.producer.WithProducer;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.front.User;
import resto.utils.DateUtils;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfo;

// CHECKSTYLE:OFF
@Entity
@Access(AccessType.FIELD)
@Table(
        name = "IncomingInventoryItem"
)
@TableIndexes(
        @TableIndex(columnNames = "inventory_id")
)
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorOptions(force = true)
@DiscriminatorColumn(
        name = "dtype",
        length = 8,
        discriminatorType = DiscriminatorType.STRING
)
@ObsoleteFields("date")
public class AbstractIncomingInventoryItem extends AbstractProductDocumentItem implements WithProducer {

    /**
     * Guava predicate for filtering collections of items down to those that will be processed; for
     * example, a list holding one SAVE item, one item with another status and a null yields only
     * the SAVE item.
     */
    public static final Predicate<AbstractIncomingInventoryItem> SHOULD_BE_PROCESSED_PREDICATE = new Predicate<AbstractIncomingInventoryItem>() {
        @Override
        public boolean apply(AbstractIncomingInventoryItem input) {
            // The null check comes first so that null entries in a filtered collection are dropped
            // instead of raising a NullPointerException.
            return input != null && input.shouldBeProcessed();
        }
    };

    /**
     * Номер пересчета
     */
    private Integer recalculationNumber;

    /**
     * Название тары поступления
     */
    @DefaultNull
    @Column(length = 2000)
    private String containerName;

    /**
     * Тип тары поступления
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid containerId;

    /**
     * Единица измерения
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private MeasureUnit unit;

    /**
     * Количество нетто
     */
    private BigDecimal count;

    /**
     * Количество брутто
     */
    private BigDecimal countGross;

    /**
     * Количество тары
     */
    private BigDecimal containerCount;

    /**
     * Размер продукта
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private ProductSize productSize;

    /**
     * Расчетный остаток
     */
    @DefaultNull
    private BigDecimal currentActualAmount;

    /**
     * Обороты за период
     */
    @DefaultNull
    @Nullable
    private BigDecimal turnover;

    /**
     * Дата пересчёта
     */
    @DefaultNull
    @Nullable
    private Date recalculationDate;

    /**
     * Производитель
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private User producer;

    /**
     * Комментарий
     */
    @Column(length = 2000)
    private String comment;

    /**
     * Состояние
     */
    @SuppressWarnings("JpaAttributeTypeInspection")
    private InventoryItemStatus status;

    @DefaultBool(false)
    private boolean isDisassembled = false;

    /**
     * Protected no-argument constructor that JPA needs to build instances when loading rows;
     * subclasses can still call it.
     */
    protected AbstractIncomingInventoryItem() {
    }

    /**
     * Sets only the core fields; container data, gross count, product size, calculated balance,
     * turnover, recalculation date and producer stay null until their setters are called.
     */
    protected AbstractIncomingInventoryItem(
            int num,
            Integer recalculationNumber,
            Product product,
            MeasureUnit unit,
            BigDecimal count,
            BigDecimal amount,
            InventoryItemStatus status,
            String comment) {
        // The number, product and amount belong to the parent item, so they go through its
        // constructor before this class assigns its own fields.
        super(num, product, amount);
        this.unit = unit;
        this.count = count;
        this.status = status;
        this.comment = comment;
        this.recalculationNumber = recalculationNumber;
    }

    /**
     * Copies the fields beyond the constructor's core ones to an item of the other step.
     */
    protected <T extends AbstractIncomingInventoryItem> T copyDetailsTo(T copy) {
        AbstractIncomingInventoryItem target = copy;
        target.containerName = containerName;
        target.containerId = containerId;
        target.countGross = countGross;
        target.containerCount = containerCount;
        target.productSize = productSize;
        target.currentActualAmount = currentActualAmount;
        target.turnover = turnover;
        target.recalculationDate = recalculationDate;
        target.producer = producer;
        target.isDisassembled = isDisassembled;
        return copy;
    }

    /**
     * Uses reference equality on the enum, so a null status simply gives false and never throws.
     */
    private boolean shouldBeProcessed() {
        return status == InventoryItemStatus.SAVE;
    }

    @Override
    public void validateBeforeProcessing(@NotNull SimpleValidationInfo validationInfo) {
        // Items with any status other than SAVE skip the inherited checks entirely, so they add
        // nothing to validationInfo even when their data is incomplete.
        if (shouldBeProcessed()) {
            super.validateBeforeProcessing(validationInfo);
        }
    }

    /**
     * Package-private helper that applies the parent's non-negative amount check to the calculated
     * balance rather than to the item's own amount; that field has a null column default, so
     * callers may pass a null value through.
     */
    void validateCurrentActualAmountNotNegative(@NotNull ValidationInfo validationInfo) {
        validateAmountNotNegative(getCurrentActualAmount(), validationInfo);
    }

    public Integer getRecalculationNumber() {
        return recalculationNumber;
    }

    public void setRecalculationNumber(Integer recalculationNumber) {
        this.recalculationNumber = recalculationNumber;
    }

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    public Guid getContainerId() {
        return containerId;
    }

    public void setContainerId(Guid containerId) {
        this.containerId = containerId;
    }

    public MeasureUnit getUnit() {
        return unit;
    }

    public void setUnit(MeasureUnit unit) {
        this.unit = unit;
    }

    public BigDecimal getCount() {
        return count;
    }

    public void setCount(BigDecimal count) {
        this.count = count;
    }

    public BigDecimal getCountGross() {
        return countGross;
    }

    public void setCountGross(BigDecimal countGross) {
        this.countGross = countGross;
    }

    public BigDecimal getContainerCount() {
        return containerCount;
    }

    public void setContainerCount(BigDecimal containerCount) {
        this.containerCount = containerCount;
    }

    @Nullable
    public ProductSize getProductSize() {
        return productSize;
    }

    public void setProductSize(@Nullable ProductSize productSize) {
        this.productSize = productSize;
    }

    public BigDecimal getCurrentActualAmount() {
        return currentActualAmount;
    }

    public void setCurrentActualAmount(BigDecimal currentActualAmount) {
        this.currentActualAmount = currentActualAmount;
    }

    @Nullable
    public BigDecimal getTurnover() {
        return turnover;
    }

    public void setTurnover(@Nullable BigDecimal turnover) {
        this.turnover = turnover;
    }

    @Nullable
    public Date getRecalculationDate() {
        return recalculationDate;
    }

    public void setRecalculationDate(@Nullable Date recalculationDate) {
        // The argument passes through DateUtils.copyDate before it is stored, while the getter
        // returns the stored field as it is.
        this.recalculationDate = DateUtils.copyDate(recalculationDate);
    }

    @Nullable
    @Override
    public User getProducer() {
        return producer;
    }

    @Override
    public void setProducer(@Nullable User producer) {
        this.producer = producer;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public InventoryItemStatus getStatus() {
        return status;
    }

    public void setStatus(InventoryItemStatus status) {
        this.status = status;
    }

    public boolean isDisassembled() {
        return isDisassembled;
    }

    public void setDisassembled(boolean disassembled) {
        // The field keeps its is-prefixed name while the accessors follow the boolean bean pattern
        // isDisassembled and setDisassembled.
        isDisassembled = disassembled;
    }
}
// CHECKSTYLE:ON
