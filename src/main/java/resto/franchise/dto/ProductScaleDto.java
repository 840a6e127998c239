/*
 * Carries a product scale's name and the id of its default size for franchise replication.
 */
package resto.franchise.dto;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductScale;

@XmlRootElement(name = "productScale")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProductScaleDto extends ReplicationEntityDto {

    private String name;

    /**
     * A reference, not a nested size: only the UUID that DtoHelper.getOriginalUUIDNullable gives
     * for the default size is sent, the same way ProductSizeDto refers back to its scale.
     */
    private UUID defaultProductSize;

    /**
     * Для JAXB.
     */
    private ProductScaleDto() {
    }

    /**
     * The name is copied unchanged; the default size goes through the nullable helper, so a null
     * result simply leaves that element out.
     */
    public ProductScaleDto(@NotNull ProductScale productScale) {
        super(productScale);
        this.name = productScale.getName();
        this.defaultProductSize = DtoHelper.getOriginalUUIDNullable(productScale.getDefaultProductSize());
    }

    public String getName() {
        return name;
    }

    public UUID getDefaultProductSize() {
        return defaultProductSize;
    }
}
