/*
 * Converts a ClientPriceCategory into a priceCategory XML element. The replication fields come
 * from ReplicationEntityDto, and this class adds the name, the code, a manual-assignment flag and
 * the default pricing strategy, which is converted to a nested PricingStrategyDto.
 */
package resto.franchise.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.back.pricing.ClientPriceCategory;

@XmlRootElement(name = "priceCategory")
@XmlAccessorType(XmlAccessType.FIELD)
public class PriceCategoryDto extends ReplicationEntityDto {

    @NotNull
    private String name;

    @NotNull
    private String code;

    /**
     * The false initializer takes effect only through the no-argument constructor, so XML without
     * this element reads as false.
     */
    private boolean assignableManually = false;

    @NotNull
    private PricingStrategyDto defaultPricingStrategy;

    /**
     * Used by JAXB only. The non-null fields stay null until unmarshalling sets them.
     */
    private PriceCategoryDto() {
        this.name = null;
        this.code = null;
        this.defaultPricingStrategy = null;
    }

    public PriceCategoryDto(@NotNull ClientPriceCategory clientPriceCategory) {
        super(clientPriceCategory);

        this.name = clientPriceCategory.getName();
        this.code = clientPriceCategory.getCode();
        this.assignableManually = clientPriceCategory.isAssignableManually();
        // If PricingStrategyDto cannot map the strategy's type, it throws, and this whole
        // constructor fails.
        this.defaultPricingStrategy = new PricingStrategyDto(clientPriceCategory.getDefaultPricingStrategy());
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getCode() {
        return code;
    }

    public boolean isAssignableManually() {
        return assignableManually;
    }

    @NotNull
    public PricingStrategyDto getDefaultPricingStrategy() {
        return defaultPricingStrategy;
    }
}
