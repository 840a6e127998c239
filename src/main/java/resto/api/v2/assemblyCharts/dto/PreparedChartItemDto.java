/*
 * Converts one prepared assembly chart item into a value object for XML and JSON output, and is
 * driven by PreparedChartDto.from for each item. Its from method resolves the item's own store
 * specification for the given department and flattens the product and product size references to
 * their UUIDs. The amount and sortWeight are copied unchanged.
 */
package resto.api.v2.assemblyCharts.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.StoreSpecification;
import resto.back.store.recompute.PreparedAssemblyChartItem;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;

/**
 * JAXB writes only the XmlElement fields and Jackson uses the fields directly, so the getters play
 * no part in either format.
 */
@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PreparedChartItemDto {

    @XmlElement
    @Nullable
    private final UUID id;

    /**
     * As a primitive, sortWeight is always written, and in an instance built by the no-arg
     * constructor it stays 0 until a deserializer sets it.
     */
    @XmlElement
    private final double sortWeight;

    @XmlElement
    @NotNull
    private final UUID productId;

    /**
     * Holds only the id of the product size specification, or null when the item has none.
     */
    @XmlElement
    @Nullable
    private final UUID productSizeSpecification;

    @XmlElement
    @Nullable
    private final StoreSpecificationDto storeSpecification;

    @XmlElement
    @NotNull
    private final BigDecimal amount;

    /**
     * Used by deserializers and leaves the NotNull fields null until they are filled.
     */
    @ConstructorWithoutArgs
    protected PreparedChartItemDto() {
        id = null;
        sortWeight = 0;

        productId = null;
        productSizeSpecification = null;
        storeSpecification = null;
        amount = null;
    }

    public PreparedChartItemDto(@Nullable UUID id,
                                double sortWeight,
                                @NotNull UUID productId,
                                @Nullable UUID productSizeSpecification,
                                @Nullable StoreSpecificationDto storeSpecification,
                                @NotNull BigDecimal amount) {
        this.id = id;
        this.sortWeight = sortWeight;
        this.productId = productId;
        this.productSizeSpecification = productSizeSpecification;
        this.storeSpecification = storeSpecification;
        this.amount = amount;
    }

    /**
     * Unlike the chart, the department is applied to the item's store specification even when it
     * is null, and asSatisfiedBy receives it as is.
     */
    @NotNull
    public static PreparedChartItemDto from(@NotNull PreparedAssemblyChartItem item,
                                            @Nullable DepartmentEntity department) {
        // The result is null when the item has no specification entity or the entity carries no
        // specification; only then is asSatisfiedBy skipped.
        StoreSpecification storeSpecification = item.getStoreSpecificationEntity() == null ||
                                 item.getStoreSpecificationEntity().getStoreSpecification() == null
                ? null
                : item.getStoreSpecificationEntity().getStoreSpecification().asSatisfiedBy(department);

        // Only ids are exported for the product and the size specification; for example, an item
        // with no size specification gets a null productSizeSpecification.
        return new PreparedChartItemDto(
                item.getId().toUUID(),
                item.getSortWeight(),
                item.getProduct().getId().toUUID(),
                item.getProductSizeSpecification() == null ? null : item.getProductSizeSpecification().getId().toUUID(),
                StoreSpecificationDto.from(storeSpecification),
                item.getAmount());
    }

    @Nullable
    public UUID getId() {
        return id;
    }

    public double getSortWeight() {
        return sortWeight;
    }

    @NotNull
    public UUID getProductId() {
        //noinspection ConstantConditions
        return productId;
    }

    @Nullable
    public UUID getProductSizeSpecification() {
        return productSizeSpecification;
    }

    @Nullable
    public StoreSpecificationDto getStoreSpecification() {
        return storeSpecification;
    }

    @NotNull
    public BigDecimal getAmount() {
        //noinspection ConstantConditions
        return amount;
    }
}
