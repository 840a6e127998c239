/*
 * Copies one outgoing invoice line into the item XML element: amount, prices and sums with and
 * without NDS, discount, code, NDS percent, and UUIDs for the product, the price and amount units
 * and the container. Only code in this package can build it from an OutgoingInvoiceItem, and
 * OutgoingInvoiceDto does so once per line. Values are copied as given, with nothing recalculated.
 */
package resto.franchise.dto;

import java.math.BigDecimal;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.back.store.OutgoingInvoiceItem;
import resto.db.Guid;

@XmlRootElement(name = "item")
@XmlAccessorType(XmlAccessType.FIELD)
public class OutgoingInvoiceItemDto {
    private int num;
    private UUID productId;
    private BigDecimal price;
    private BigDecimal priceWithoutNds;
    private BigDecimal amount;
    private BigDecimal sum;
    private UUID priceUnitId;
    private UUID amountUnitId;
    private UUID containerId;
    private BigDecimal discountSum;
    private String code;
    private BigDecimal ndsPercent;
    private BigDecimal sumWithoutNds;

    private OutgoingInvoiceItemDto() {
    }

    /**
     * Package-private, so items come into being through OutgoingInvoiceDto. item.getProduct() is
     * dereferenced for the container lookup whenever a container id is set.
     */
    OutgoingInvoiceItemDto(@NotNull OutgoingInvoiceItem item) {
        this.num = item.getNum();
        this.productId = DtoHelper.getOriginalUUID(item.getProduct());
        this.price = item.getPrice();
        this.priceWithoutNds = item.getPriceWithoutNds();
        this.amount = item.getAmount();
        this.sum = item.getSum();
        // Units are optional: a null unit gives a null id rather than being passed to
        // DtoHelper.getOriginalUUID.
        this.priceUnitId = item.getPriceUnit() == null ? null : DtoHelper.getOriginalUUID(item.getPriceUnit());
        this.amountUnitId = item.getAmountUnit() == null ? null : DtoHelper.getOriginalUUID(item.getAmountUnit());
        // A null id and Guid.EMPTY both mean no container and give null. Otherwise the id is
        // looked up among the product's containers, and the result goes through the nullable
        // converter.
        this.containerId = (item.getContainerId() == null || item.getContainerId().equals(Guid.EMPTY)) ? null :
                DtoHelper.getOriginalUUIDNullable(item.getProduct().getContainerById(item.getContainerId()));
        this.discountSum = item.getDiscountSum();
        this.code = item.getCode();
        this.ndsPercent = item.getNdsPercent();
        this.sumWithoutNds = item.getSumWithoutNds();
    }

    public int getNum() {
        return num;
    }

    public UUID getProductId() {
        return productId;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getPriceWithoutNds() {
        return priceWithoutNds;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public UUID getPriceUnitId() {
        return priceUnitId;
    }

    public UUID getAmountUnitId() {
        return amountUnitId;
    }

    public UUID getContainerId() {
        return containerId;
    }

    public BigDecimal getDiscountSum() {
        return discountSum;
    }

    public String getCode() {
        return code;
    }

    public BigDecimal getNdsPercent() {
        return ndsPercent;
    }

    public BigDecimal getSumWithoutNds() {
        return sumWithoutNds;
    }
}
