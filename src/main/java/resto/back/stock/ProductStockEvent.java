/*
 * Common base for product stock events: it holds the group, creation date, product and amount that
 * every subtype shares, while the event id and date come from RestoEvent. Each subtype picks its
 * row kind through a discriminator value, and the read-only dtype field exposes that kind. The
 * creation date enters and leaves through DateUtils helpers and is never returned as the stored
 * field itself.
 */
package resto.back.stock;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.config.Group;
import resto.db.ConverterProperties;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.event.RestoEvent;
import resto.utils.DateUtils;

/**
 * Базовый класс для событий, связанных с продуктовыми остатками
 *
 */

@FrontSourceEntity(override = "date ? calculateOperationalDayForDate(productStockEvent.getDateCreated())")
@Entity
@Access(AccessType.FIELD)
@TableIndexes({
        // A clustered index on the date column, the column the date-ordered event rows are looked
        // up by.
        @TableIndex(columnNames="date", clustered = true)
})
public abstract class ProductStockEvent extends RestoEvent {
    // Maps the discriminator column (JPA's default name is DTYPE); because it is neither
    // insertable nor updatable, Hibernate fills it only as the discriminator. The
    // ConverterProperties flags leave it out of the generated constructor argument, field, getter
    // and setter.
    @ConverterProperties(createConstructorArg = false, createField = false, createGetter = false, createSetter = false)
    @Enumerated(EnumType.STRING)
    @Column(insertable = false, updatable = false)
    private ProductStockEventType dtype;

    @Column(nullable = false)
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    private Group restoGroup;

    @NotNull
    private Date dateCreated;

    @Column(nullable = false)
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    private Product product;

    @NotNull
    @Column(nullable = false)
    private BigDecimal amount;

    // dateCreated goes through copyDateNotNull here, while the setter and getter use copyDate.
    protected ProductStockEvent(Guid id, @NotNull Date date, @NotNull Date dateCreated, @NotNull Group restoGroup, @NotNull BigDecimal amount, @NotNull Product product) {
        super(id, date);
        this.dateCreated = DateUtils.copyDateNotNull(dateCreated);
        this.restoGroup = restoGroup;
        this.amount = amount;
        this.product = product;
    }

    // Always 0 here, and no subtype overrides it.
    public int getItemsCount() {
        return 0;
    }

    @NotNull
    public Group getRestoGroup() {
        return restoGroup;
    }

    public void setRestoGroup(@NotNull Group restoGroup) {
        this.restoGroup = restoGroup;
    }

    @NotNull
    public Date getDateCreated() {
        return DateUtils.copyDate(dateCreated);
    }

    public void setDateCreated(@NotNull Date dateCreated) {
        this.dateCreated = DateUtils.copyDate(dateCreated);
    }

    // Persistence-only constructor; every @NotNull field stays null until the entity is loaded
    // through field access.
    protected ProductStockEvent() {
        dateCreated = null;
        restoGroup = null;
        amount = null;
        product = null;
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    public void setProduct(@NotNull Product product) {
        this.product = product;
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(@NotNull BigDecimal amount) {
        this.amount = amount;
    }
}
