/*
 * Persists one marked item of a sale, linked by saleEventId and carrying its mark code, EAN,
 * price, optional volume, optional egaisAlcCode, and product. Its status follows the same
 * EgaisSaleEventStatus rules as the sale event, and shouldProcess excludes deleted items. The
 * markAs methods move the item to TRY_AGAIN, NEW or PROCESSED while setting or clearing
 * processingError. Every mutator wraps its change between updating() and update().
 */
package resto.external.egais.model.markinfo;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.event.RestoEvent;
import resto.event.RestoEventLoader;

/**
 * Rows are clustered by date, and the saleEventId index lets all items sharing one saleEventId be
 * found through SALE_EVENT_ID.
 */
@Entity
@Access(AccessType.FIELD)
@TableIndexes({@TableIndex(columnNames = "date", clustered = true),
               @TableIndex(columnNames = "saleEventId")
})
@RootCachedEntity(loader = RestoEventLoader.class)
public class EgaisSaleEventItem extends RestoEvent implements EgaisEventBase {
	
	// Public no-argument constructor for persistence; it leaves every reference field null and
	// deleted false.
	@ConstructorWithoutArgs
	public EgaisSaleEventItem() {}

    public static final Property<Guid> SALE_EVENT_ID = new Property<>("saleEventId");

    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid saleEventId;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String sourceRarId;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String egaisMarkCode;

    // May be null; toStringOverride then prints volume=null, because %d formats a null argument as
    // null.
    @Nullable
    private Integer volume;

    @DefaultNull
    @Nullable
    private String egaisAlcCode;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Product product;

    // Stored by name, which fits within EgaisSaleEventStatus.MAX_LENGTH characters.
    @Column(length = EgaisSaleEventStatus.MAX_LENGTH)
    @Enumerated(EnumType.STRING)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private EgaisSaleEventStatus status;

    @DefaultNull
    @Nls
    @Nullable
    private String processingError;

    // Defaults to false in the schema; a deleted item never passes shouldProcess, whatever its
    // status.
    @DefaultBool(false)
    private boolean deleted;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String ean;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal price;

    // processingError starts null and deleted starts false, so the status argument alone decides
    // whether shouldProcess picks the item up at once.
    public EgaisSaleEventItem(Guid id, @org.jetbrains.annotations.NotNull EgaisSaleEventStatus status,
                              @org.jetbrains.annotations.NotNull Date date,
                              @org.jetbrains.annotations.NotNull Guid saleEventId,
                              @org.jetbrains.annotations.NotNull String sourceRarId,
                              @org.jetbrains.annotations.NotNull String egaisMarkCode,
                              @org.jetbrains.annotations.NotNull String ean,
                              @org.jetbrains.annotations.NotNull BigDecimal price, @Nullable Integer volume,
                              @Nullable String egaisAlcCode, @org.jetbrains.annotations.NotNull Product product) {
        super(id, date);
        this.status = status;
        this.saleEventId = saleEventId;
        this.sourceRarId = sourceRarId;
        this.egaisMarkCode = egaisMarkCode;
        this.ean = ean;
        this.price = price;
        this.volume = volume;
        this.egaisAlcCode = egaisAlcCode;
        this.product = product;
    }

    public int getItemsCount() {
        return 0;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getSaleEventId() {
        return saleEventId;
    }

    @org.jetbrains.annotations.NotNull
    public EgaisSaleEventStatus getStatus() {
        return status;
    }

    public void setStatus(@org.jetbrains.annotations.NotNull EgaisSaleEventStatus status) {
        updating();
        this.status = status;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public String getEgaisMarkCode() {
        return egaisMarkCode;
    }

    @Nullable
    public Integer getVolume() {
        return volume;
    }

    @Nullable
    public String getEgaisAlcCode() {
        return egaisAlcCode;
    }

    // Unlike volume, ean, price and egaisMarkCode, which have no setters, egaisAlcCode can be
    // replaced after construction.
    public void setEgaisAlcCode(@Nullable String egaisAlcCode) {
        updating();
        this.egaisAlcCode = egaisAlcCode;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        return product;
    }

    @Nullable
    public String getProcessingError() {
        return processingError;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        updating();
        this.deleted = deleted;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public String getEan() {
        return ean;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getPrice() {
        return price;
    }

    // Records the message and keeps the item eligible, because TRY_AGAIN carries SHOULD_PROCESS;
    // unlike the sale event, no first-try date is stored.
    public void markAsTryAgain(@Nls @org.jetbrains.annotations.NotNull String message) {
        updating();
        this.processingError = message;
        this.status = EgaisSaleEventStatus.TRY_AGAIN;
        update();
    }

    // Clears the error and returns the item to NEW, so shouldProcess becomes true again unless the
    // item is deleted.
    public void markAsNew() {
        updating();
        this.processingError = null;
        this.status = EgaisSaleEventStatus.NEW;
        update();
    }

    // PROCESSED has no traits, so after this call the item is neither processed again nor reported
    // as an error.
    public void markAsProcessed() {
        updating();
        this.processingError = null;
        this.status = EgaisSaleEventStatus.PROCESSED;
        update();
    }

    public boolean shouldProcess() {
        return !deleted && status.shouldProcess();
    }

    @org.jetbrains.annotations.NotNull
    public String getSourceRarId() {
        return sourceRarId;
    }

    @Override
    protected String toStringOverride() {
        // StringUtils.abbreviate keeps mark codes of up to 10 characters whole; a 15-character
        // mark prints as its first 7 characters followed by three dots.
        return String.format("%s {status=%s, alcCode=%s, volume=%d, mark=%s}",
                super.toStringOverride(), status, egaisAlcCode, volume, StringUtils.abbreviate(egaisMarkCode, 10));
    }
}
