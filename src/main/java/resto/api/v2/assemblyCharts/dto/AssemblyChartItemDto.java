/*
 * Converts assembly chart items between the store entity AssemblyChartItem and a flat DTO that is
 * bound to XML (JAXB) and JSON (Jackson). Both bindings work on the fields directly. `from` reads
 * an entity, copies the core amounts through the constructor and the optional amounts and package
 * data through setters. `to` goes the other way: it picks an id and resolves the product and
 * product size through EntityResolverHelper. The empty Guid and a null packageTypeId stand for the
 * same "no package type" in each direction.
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

import resto.api.v1.helper.EntityResolverHelper;
import resto.back.store.AssemblyChartItem;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.StoreSpecification;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;

@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
)
public class AssemblyChartItemDto {
    /**
     * When null, `to` generates a fresh Guid instead of reusing one.
     */
    @XmlElement
    @Nullable
    private final UUID id;

    /**
     * Kept as double here, but `to` casts it to int, so any fractional part is lost on the way
     * back to the entity.
     */
    @XmlElement
    private final double sortWeight;

    @XmlElement
    @NotNull
    private final UUID productId;

    /**
     * Id of a ProductSize, resolved to the entity only in `to`.
     */
    @XmlElement
    @Nullable
    private final UUID productSizeSpecification;

    @XmlElement
    @Nullable
    private final StoreSpecificationDto storeSpecification;

    @XmlElement
    @NotNull
    private final BigDecimal amountIn;

    @XmlElement
    @NotNull
    private final BigDecimal amountMiddle;

    @XmlElement
    @NotNull
    private final BigDecimal amountOut;

    /**
     * The numbered amounts and packageCount have no nullability contract and stay null unless a
     * setter or binding fills them.
     */
    @XmlElement
    private BigDecimal amountIn1;

    @XmlElement
    private BigDecimal amountOut1;

    @XmlElement
    private BigDecimal amountIn2;

    @XmlElement
    private BigDecimal amountOut2;

    @XmlElement
    private BigDecimal amountIn3;

    @XmlElement
    private BigDecimal amountOut3;

    @XmlElement
    private BigDecimal packageCount;

    /**
     * Null means no package type. `from` never stores Guid.EMPTY here.
     */
    @XmlElement
    @Nullable
    private UUID packageTypeId;

    @ConstructorWithoutArgs
    protected AssemblyChartItemDto() {
        this.id = null;
        this.sortWeight = 0;
        this.productId = null;
        this.productSizeSpecification = null;
        this.storeSpecification = null;
        this.amountIn = null;
        this.amountMiddle = null;
        this.amountOut = null;
    }

    public AssemblyChartItemDto(
            @Nullable UUID id,
            double sortWeight,
            @NotNull UUID productId,
            @Nullable UUID productSizeSpecification,
            @Nullable StoreSpecificationDto storeSpecification,
            @NotNull BigDecimal amountIn,
            @NotNull BigDecimal amountMiddle,
            @NotNull BigDecimal amountOut) {
        this.id = id;
        this.sortWeight = sortWeight;
        this.productId = productId;
        this.productSizeSpecification = productSizeSpecification;
        this.storeSpecification = storeSpecification;
        this.amountIn = amountIn;
        this.amountMiddle = amountMiddle;
        this.amountOut = amountOut;
    }

    public @NotNull static AssemblyChartItemDto from(@NotNull AssemblyChartItem item, @Nullable DepartmentEntity department) {
        // The store specification is narrowed with asSatisfiedBy(department) before conversion. A
        // missing specification passes null to StoreSpecificationDto.from, and department itself
        // may be null.
        StoreSpecification storeSpecification = item.getStoreSpecification() == null ? null : item.getStoreSpecification().asSatisfiedBy(department);
        AssemblyChartItemDto itemDto = new AssemblyChartItemDto(
                item.getId().toUUID(),
                item.getSortWeight(),
                item.getProduct().getId().toUUID(),
                item.getProductSizeSpecification() == null ? null : item.getProductSizeSpecification().getId().toUUID(),
                StoreSpecificationDto.from(storeSpecification),
                item.getAmountIn(),
                item.getAmountMiddle(),
                item.getAmountOut()
        );
        // The constructor covers only the core amounts, so the optional amounts and package data
        // are copied afterwards.
        itemDto.setAmountIn1(item.getAmountIn1());
        itemDto.setAmountIn2(item.getAmountIn2());
        itemDto.setAmountIn3(item.getAmountIn3());
        itemDto.setAmountOut1(item.getAmountOut1());
        itemDto.setAmountOut2(item.getAmountOut2());
        itemDto.setAmountOut3(item.getAmountOut3());
        itemDto.setPackageCount(item.getPackageCount());
        // Guid.EMPTY stands for "no package type" and is exposed as null
        Guid containerId = item.getPackageTypeId();
        // Both a null id and Guid.EMPTY become null in the DTO.
        itemDto.setPackageTypeId(containerId != null && !containerId.equals(Guid.EMPTY) ? containerId.toUUID() : null);
        return itemDto;
    }

    public static AssemblyChartItem to(AssemblyChartItemDto itemDto, boolean createNewId) {
        // A new Guid is drawn when createNewId is true, even if the DTO carries an id, or when the
        // DTO id is null. Only a present id with createNewId false is kept.
        Guid itemId = createNewId || itemDto.getId() == null ? Guid.next() : Guid.fromUUID(itemDto.getId());

        // The product is always resolved from its id, while the product size is looked up in the
        // cached entities only when an id is present; otherwise the entity gets null.
        final Product product = EntityResolverHelper.resolveProduct(itemDto.getProductId(), null, false);
        final ProductSize productSize = itemDto.getProductSizeSpecification() == null ? null : EntityResolverHelper.resolveCachedEntity(ProductSize.class, itemDto.getProductSizeSpecification());
        // Mirrors `from`: a null packageTypeId is stored on the entity as Guid.EMPTY.
        final Guid packageTypeId = itemDto.getPackageTypeId() == null ? Guid.EMPTY : Guid.fromUUID(itemDto.getPackageTypeId());

        // The (int) cast truncates toward zero: a sortWeight of 3.9 becomes 3 and -1.5 becomes -1.
        // Unlike the numbered amounts, packageCount travels through the constructor.
        AssemblyChartItem assemblyChartItem = new AssemblyChartItem(itemId,
                product,
                productSize,
                itemDto.getAmountIn(),
                itemDto.getAmountMiddle(),
                itemDto.getAmountOut(),
                (int) itemDto.getSortWeight(),
                itemDto.getPackageCount(),
                packageTypeId
                );
        // The store specification and numbered amounts are applied after construction because the
        // entity constructor does not take them.
        assemblyChartItem.setStoreSpecification(StoreSpecificationDto.to(itemDto.getStoreSpecification()));
        assemblyChartItem.setAmountIn1(itemDto.getAmountIn1());
        assemblyChartItem.setAmountOut1(itemDto.getAmountOut1());
        assemblyChartItem.setAmountIn2(itemDto.getAmountIn2());
        assemblyChartItem.setAmountOut2(itemDto.getAmountOut2());
        assemblyChartItem.setAmountIn3(itemDto.getAmountIn3());
        assemblyChartItem.setAmountOut3(itemDto.getAmountOut3());
        return assemblyChartItem;
    }

    public @Nullable UUID getId() {
        return id;
    }

    public double getSortWeight() {
        return sortWeight;
    }

    public @NotNull UUID getProductId() {
        return productId;
    }

    public @Nullable UUID getProductSizeSpecification() {
        return productSizeSpecification;
    }

    public @Nullable StoreSpecificationDto getStoreSpecification() {
        return storeSpecification;
    }

    public @NotNull BigDecimal getAmountIn() {
        return amountIn;
    }

    public @NotNull BigDecimal getAmountMiddle() {
        return amountMiddle;
    }

    public @NotNull BigDecimal getAmountOut() {
        return amountOut;
    }

    public BigDecimal getAmountIn1() {
        return amountIn1;
    }

    public void setAmountIn1(BigDecimal amountIn1) {
        this.amountIn1 = amountIn1;
    }

    public BigDecimal getAmountOut1() {
        return amountOut1;
    }

    public void setAmountOut1(BigDecimal amountOut1) {
        this.amountOut1 = amountOut1;
    }

    public BigDecimal getAmountIn2() {
        return amountIn2;
    }

    public void setAmountIn2(BigDecimal amountIn2) {
        this.amountIn2 = amountIn2;
    }

    public BigDecimal getAmountOut2() {
        return amountOut2;
    }

    public void setAmountOut2(BigDecimal amountOut2) {
        this.amountOut2 = amountOut2;
    }

    public BigDecimal getAmountIn3() {
        return amountIn3;
    }

    public void setAmountIn3(BigDecimal amountIn3) {
        this.amountIn3 = amountIn3;
    }

    public BigDecimal getAmountOut3() {
        return amountOut3;
    }

    public void setAmountOut3(BigDecimal amountOut3) {
        this.amountOut3 = amountOut3;
    }

    public BigDecimal getPackageCount() {
        return packageCount;
    }

    public void setPackageCount(BigDecimal packageCount) {
        this.packageCount = packageCount;
    }

    /**
     * Returns null both when no package type was set and when the source entity held Guid.EMPTY.
     */
    public @Nullable UUID getPackageTypeId() {
        return packageTypeId;
    }

    public void setPackageTypeId(@Nullable UUID packageTypeId) {
        this.packageTypeId = packageTypeId;
    }
}
