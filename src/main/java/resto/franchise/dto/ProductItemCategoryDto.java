/*
 * Carries a product item category's name, short name and code for franchise replication.
 */
package resto.franchise.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductItemCategory;

/**
 * With field access each of the three fields becomes a child element of the same name; JAXB leaves
 * null fields out when writing and leaves them null when reading.
 */
@XmlRootElement(name = "productItemCategory")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProductItemCategoryDto extends ReplicationEntityDto {

    private String name;

    private String shortName;

    private String code;

    /**
     * Для JAXB.
     */
    private ProductItemCategoryDto() {
    }

    /**
     * After the base constructor handles the entity part, the three strings are copied from the
     * entity unchanged, so an empty short name stays empty and is not turned into null.
     */
    public ProductItemCategoryDto(@NotNull ProductItemCategory productItemCategory) {
        super(productItemCategory);
        this.name = productItemCategory.getName();
        this.shortName = productItemCategory.getShortName();
        this.code = productItemCategory.getCode();
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getCode() {
        return code;
    }
}
