/*
 * One line of a supplier's price list for the suppliers API: our product and the supplier's
 * product (ids and articles), the container, the cost price and the allowed price deviation.
 */
package resto.api.v1.employees.dto.supplier;

import java.math.BigDecimal;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.pricelist.SupplierPriceListItem;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;

/**
 * Read-only view of a supplier price list line, filled by createFrom; it has no setters and its
 * no-arg constructor is protected. Field access writes the seven nullable elements, and JAXB omits
 * an element when its field is null.
 */
@XmlRootElement(name = "supplierPriceListItem")
@XmlAccessorType(XmlAccessType.NONE)
public class SupplierPriceListItemDto {
    @XmlElement
    @Nullable
    private UUID nativeProduct;
    @XmlElement
    @Nullable
    private String nativeProductNum;
    @XmlElement
    @Nullable
    private UUID supplierProduct;
    @XmlElement
    @Nullable
    private String supplierProductNum;
    @XmlElement
    @Nullable
    private UUID container;
    @XmlElement
    @Nullable
    private BigDecimal costPrice;
    @XmlElement
    @Nullable
    private BigDecimal allowablePriceDeviation;

    /**
     * Kept for JAXB and marked for persistence; every field stays null until createFrom sets it.
     */
    @ConstructorWithoutArgs
    protected SupplierPriceListItemDto() {
    }

    /**
     * Fills every field from the price list line: product ids through Guid.toUuidNullable, article
     * numbers through numOf, and cost price and allowed deviation as they are.
     */
    @NotNull
    public static SupplierPriceListItemDto createFrom(@NotNull SupplierPriceListItem item) {
        final SupplierPriceListItemDto dto = new SupplierPriceListItemDto();
        dto.nativeProduct = Guid.toUuidNullable(item.getNativeProduct());
        dto.nativeProductNum = numOf(item.getNativeProduct());
        dto.supplierProduct = Guid.toUuidNullable(item.getSupplierProduct());
        dto.supplierProductNum = numOf(item.getSupplierProduct());
        // A null container id and Guid.EMPTY both become null, so the element is left out instead
        // of carrying an empty id.
        dto.container = item.getContainerId() == null || Guid.EMPTY.equals(item.getContainerId())
                ? null : item.getContainerId().toUUID();
        dto.costPrice = item.getCostPrice();
        dto.allowablePriceDeviation = item.getAllowablePriceDeviation();
        return dto;
    }

    /**
     * Gives the product's article number, or null when the line has no such product, so the
     * matching element is simply omitted.
     */
    @Nullable
    private static String numOf(@Nullable Product product) {
        return product == null ? null : product.getNum();
    }
}
