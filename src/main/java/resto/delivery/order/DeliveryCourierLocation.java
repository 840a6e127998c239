/*
 * Stores one position fix for a courier: latitude and longitude as BigDecimal, an integer accuracy
 * and the time of the fix. Each new instance gets a fresh Guid in its constructor. The table is
 * clustered on the date column, so rows are kept in time order. DATE and COURIER are property
 * handles named after those fields, for use in queries. The root cache annotation names a
 * non-caching loader.
 */
package resto.delivery.order;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.db.upgrade.FillFactorGroup;
import resto.front.User;
import resto.utils.DateUtils;

@Entity
@TableIndexes(fillFactor = FillFactorGroup.SPARSE,
              value = @TableIndex(columnNames = "date", clustered = true))
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@Access(AccessType.FIELD)
public class DeliveryCourierLocation extends CachedEntity {

    /**
     * Declared as a ComparableProperty, unlike COURIER, so the fix time is the property that
     * ordering comparisons can use.
     */
    public static final ComparableProperty<Date> DATE = new ComparableProperty<>("date");

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private User courier;
    public static final Property<User> COURIER = new Property<>("courier");

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal latitude;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal longitude;

    @NotNull
    private int accuracy;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date date;

    /**
     * No-argument form for the persistence layer; the references stay null and accuracy stays zero
     * until the entity is loaded.
     */
    protected DeliveryCourierLocation() {
    }

    public DeliveryCourierLocation(@org.jetbrains.annotations.NotNull User courier,
                                   @org.jetbrains.annotations.NotNull BigDecimal latitude,
                                   @org.jetbrains.annotations.NotNull BigDecimal longitude,
                                   int accuracy,
                                   @org.jetbrains.annotations.NotNull Date date) {
        // The id is always generated here with Guid.next() and never supplied by the caller,
        // unlike in DeliveryDiscount.
        super(Guid.next());

        this.courier = courier;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        // The incoming Date goes through DateUtils.copyDate rather than being stored as given.
        // setDate does the same, while getDate returns the stored reference.
        this.date = DateUtils.copyDate(date);
    }

    @Override
    public int getItemsCount() {
        // Always reports zero items.
        return 0;
    }

    @org.jetbrains.annotations.NotNull
    public User getCourier() {
        return courier;
    }

    public void setCourier(@org.jetbrains.annotations.NotNull User courier) {
        this.courier = courier;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getLatitude() {
        return latitude;
    }

    public void setLatitude(@org.jetbrains.annotations.NotNull BigDecimal latitude) {
        this.latitude = latitude;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getLongitude() {
        return longitude;
    }

    public void setLongitude(@org.jetbrains.annotations.NotNull BigDecimal longitude) {
        this.longitude = longitude;
    }

    @org.jetbrains.annotations.NotNull
    public Date getDate() {
        return date;
    }

    public void setDate(@org.jetbrains.annotations.NotNull Date date) {
        this.date = DateUtils.copyDate(date);
    }

    public int getAccuracy() {
        return accuracy;
    }

    /**
     * There is no range check: any int is stored, zero and negative values included.
     */
    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }
}
