/*
 * Copies one AssemblyChartItem into a form that JAXB reads and writes field by field. Referenced
 * entities (product, chart, package container, size specification) become UUIDs through DtoHelper,
 * and amounts stay BigDecimal. The private no-arg constructor is what unmarshalling uses, and the
 * entity constructor is package-private, so only code in this package builds instances from
 * entities. Getters return the stored values, except the package type, which is turned back into a
 * Guid.
 */
package resto.franchise.dto;

import java.math.BigDecimal;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.AssemblyChartItem;
import resto.db.Guid;

@XmlAccessorType(XmlAccessType.FIELD)
public class AssemblyChartItemDto {

    @NotNull
    private UUID product = null;
    @NotNull
    private BigDecimal amountIn = null;
    @NotNull
    private BigDecimal amountMiddle = null;
    @NotNull
    private BigDecimal amountOut = null;
    private int sortWeight;
    @NotNull
    private UUID assemblyChart = null;
    @NotNull
    private BigDecimal packageCount = BigDecimal.ZERO;
    @Nullable
    private UUID packageTypeId;
    @Nullable
    private UUID productSize;

    @SuppressWarnings("UnusedDeclaration")
    private AssemblyChartItemDto() {
        // Keeps the ZERO default, so an unmarshalled item with no packageCount element reads as
        // zero, as the @NotNull says.
        packageCount = BigDecimal.ZERO;
    }

    AssemblyChartItemDto(@NotNull AssemblyChartItem assemblyChartItem) {
        product = DtoHelper.getOriginalUUID(assemblyChartItem.getProduct());
        amountIn = assemblyChartItem.getAmountIn();
        amountMiddle = assemblyChartItem.getAmountMiddle();
        amountOut = assemblyChartItem.getAmountOut();
        // The cast narrows whatever numeric type the entity returns for sort weight to int.
        sortWeight = (int) assemblyChartItem.getSortWeight();
        assemblyChart = DtoHelper.getOriginalUUID(assemblyChartItem.getChart());
        packageCount = assemblyChartItem.getPackageCount();
        // The entity holds only a container id. The container is looked up on the item's own
        // product, and its original UUID is stored; with no id set, packageTypeId is null and no
        // lookup happens.
        Guid containerId = assemblyChartItem.getPackageTypeId();
        packageTypeId = containerId != null ? DtoHelper.getOriginalUUIDNullable(assemblyChartItem.getProduct().getContainerById(containerId)) : null;
        productSize = DtoHelper.getOriginalUUIDNullable(assemblyChartItem.getProductSizeSpecification());

    }

    @NotNull
    public UUID getProduct() {
        return product;
    }

    @NotNull
    public BigDecimal getAmountIn() {
        return amountIn;
    }

    @NotNull
    public BigDecimal getAmountMiddle() {
        return amountMiddle;
    }

    @NotNull
    public BigDecimal getAmountOut() {
        return amountOut;
    }

    @NotNull
    public Integer getSortWeight() {
        // Autoboxes the primitive field, so the result is never null.
        return sortWeight;
    }

    @NotNull
    public UUID getAssemblyChart() {
        return assemblyChart;
    }

    @NotNull
    public BigDecimal getPackageCount() {
        return packageCount;
    }

    @Nullable
    public Guid getPackageTypeId() {
        // Reverses the constructor's conversion, giving back a Guid for the stored UUID; null
        // stays null.
        return packageTypeId != null ? Guid.fromUUID(packageTypeId) : null;
    }

    @Nullable
    public UUID getProductSize() {
        return productSize;
    }
}
