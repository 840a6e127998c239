/*
 * Persistent line of a repeal request that extends the shared document item with mark records, an
 * optional volume and a batch registration id. The public constructor fills inherited fields
 * through the base constructor and setters, then stores the extra fields. Marks are kept as a list
 * serialized to XML by a custom Hibernate type. The batch id also answers EgaisSourceBRegIdItem,
 * so code reading the source batch of any item gets this value.
 */
package resto.external.egais.model.repeal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.external.egais.model.EgaisAbstractDocumentItem;
import resto.external.egais.model.EgaisProductInfo;
import resto.external.egais.model.EgaisSourceBRegIdItem;
import resto.external.egais.model.EgaisVolumeItem;
import resto.external.egais.model.markinfo.EgaisMark;

@Entity
@Access(AccessType.FIELD)
public class EgaisRequestRepealItem extends EgaisAbstractDocumentItem implements EgaisSourceBRegIdItem,
        EgaisVolumeItem {

    /**
     * The className and fieldName parameters tell XMLSerializableType which field of which class
     * it serializes.
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EgaisRequestRepealItem"),
            @Parameter(name = "fieldName", value = "marks") })
    @NotNull
    private List<EgaisMark> marks = new ArrayList<>();

    @DefaultNull
    @Nullable
    private Integer volume;

    //Регистрационный номер партии
    @Nullable
    private String bRegId;

    /**
     * Marks stay the empty list from the field initializer; only volume and bRegId are reset.
     */
    @ConstructorWithoutArgs
    protected EgaisRequestRepealItem() {
        volume = null;
        bRegId = null;
    }

    public EgaisRequestRepealItem(
            Guid id,
            int orderNumber,
            @NotNull EgaisProductInfo productInfo,
            @Nullable Product product,
            @Nullable Product supplierProduct,
            @Nullable MeasureUnit amountUnit,
            @Nullable Guid containerId,
            @Nullable BigDecimal price,
            @NotNull BigDecimal amount,
            @Nullable List<EgaisMark> marks,
            @Nullable Integer volume,
            @Nullable String bRegId) {
        super(id, orderNumber, productInfo, product);

        // Values not taken by the base constructor are applied through the inherited setters.
        setProduct(product);
        setSupplierProduct(supplierProduct);
        setAmountUnit(amountUnit);
        setContainerId(containerId);
        setPrice(price);
        setAmount(amount);

        // A null argument becomes an empty list, and a given list is copied, so later changes to
        // the caller's list do not reach the item.
        this.marks = marks == null ? new ArrayList<>() : new ArrayList<>(marks);
        this.volume = volume;
        this.bRegId = bRegId;
    }

    @NotNull
    public List<EgaisMark> getMarks() {
        // Returns the stored list itself, so changes made through it change the item.
        return marks;
    }

    public void setMarks(@NotNull List<EgaisMark> marks) {
        // Unlike the constructor, stores the given list without copying it.
        this.marks = marks;
    }

    @Override
    @Nullable
    public String getSourceBRegId() {
        // The source batch id and the batch id are always the same value.
        return getBRegId();
    }

    @Override
    @Nullable
    public Integer getVolume() {
        return volume;
    }

    @Nullable
    public String getBRegId() {
        return bRegId;
    }

    public void setBRegId(@Nullable String bRegId) {
        this.bRegId = bRegId;
    }
}
