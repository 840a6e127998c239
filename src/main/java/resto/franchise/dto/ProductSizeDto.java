/*
 * Carries a product size's name, short name, priority and the id of its scale for franchise
 * replication.
 */
package resto.franchise.dto;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductSize;

@XmlRootElement(name = "productSize")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProductSizeDto extends ReplicationEntityDto {

    private String name;

    private String shortName;

    /**
     * A primitive, so it is always written, and a size read from XML without a priority element
     * gets 0.
     */
    private int priority;

    private UUID productScale;

    /**
     * Для JAXB.
     */
    private ProductSizeDto() {
    }

    public ProductSizeDto(@NotNull ProductSize productSize) {
        super(productSize);
        this.name = productSize.getName();
        // The short name is an object that holds the text; it is unwrapped to its value, and the
        // null check keeps a size without a short name from failing here.
        this.shortName = productSize.getShortName() == null ? null : productSize.getShortName().getValue();
        this.priority = productSize.getPriority();
        // Unlike ProductScaleDto's default size, the scale goes through getOriginalUUID and not
        // through the nullable variant.
        this.productScale = DtoHelper.getOriginalUUID(productSize.getProductScale());
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public int getPriority() {
        return priority;
    }

    public UUID getProductScale() {
        return productScale;
    }
}
