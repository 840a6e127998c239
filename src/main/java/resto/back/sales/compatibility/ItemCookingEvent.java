/*
 * Persists one cooking record for a sale item, keyed to the sale item and its order, with the
 * dish, amount, serve number and the timestamps of the cooking, ready and serving stages.
 * Instances are only read through getters; the public external data map is the only field with a
 * setter. Rows are indexed by saleItemId and loaded through NonCachingHibernateEntityLoader.
 * Validation checks only the external data.
 */
package resto.back.sales.compatibility;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.db.CachedEntity;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Sparse;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.utils.PublicExternalDataValidator;
import resto.utils.WithPublicExternalData;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@Entity
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@Access(AccessType.FIELD)
@TableIndexes(@TableIndex(columnNames = "saleItemId"))
@Sparse
@FrontSourceEntity
public class ItemCookingEvent extends CachedEntity implements WithPublicExternalData, Validatable {

    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    private Guid saleItemId;

    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    private Guid orderId;

    private int serveNumber;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    private Product dish;

    @NotNull
    private BigDecimal amount;

    /**
     * The four start-cooking timestamps are stored and mapped but have no getters in this class.
     */
    private Date startCooking1Time;

    private Date startCooking2Time;

    private Date startCooking3Time;

    private Date startCooking4Time;

    private Date readyEstimatedTime;
    private Date readyTime;
    private Date feedEstimatedTime;
    private Date feedTime;

    protected ItemCookingEvent() {
        saleItemId = null;
        orderId = null;
        dish = null;
        amount = null;
    }

    public int getItemsCount() {
        // Always returns 0, whatever amount holds.
        return 0;
    }

    @Override
    public void validate(@NotNull ValidationInfo info) {
        PublicExternalDataValidator.validate(this, info);
    }

    @Type(
            type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "ItemCookingEvent"),
                    @Parameter(name = "fieldName", value = "publicExternalData")
            }
    )
    @javax.validation.constraints.NotNull
    @NotNull
    private Map<String, String> publicExternalData = new HashMap<String, String>();

    @NotNull
    public Map<String, String> getPublicExternalData() {
        return publicExternalData;
    }

    public void setPublicExternalData(@NotNull Map<String, String> publicExternalData) {
        // Replaces the stored reference with the caller's map, so later changes the caller makes
        // to that map are seen here.
        this.publicExternalData = publicExternalData;
    }

    public Guid getSaleItemId() {
        return saleItemId;
    }

    public Guid getOrderId() {
        return orderId;
    }

    public int getServeNumber() {
        return serveNumber;
    }

    public Product getDish() {
        return dish;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Date getReadyEstimatedTime() {
        return readyEstimatedTime;
    }

    public Date getReadyTime() {
        return readyTime;
    }

    public Date getFeedEstimatedTime() {
        return feedEstimatedTime;
    }

    public Date getFeedTime() {
        return feedTime;
    }


}
