/*
 * Writes a product category as a productCategory XML element. The replication fields come from
 * ReplicationEntityDto, and this class adds the category name.
 */
package resto.franchise.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductCategory;

@XmlRootElement(name = "productCategory")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProductCategoryDto extends ReplicationEntityDto {

    private String name;

    /**
     * Used by JAXB; name stays null until unmarshalling.
     */
    private ProductCategoryDto() {}

    public ProductCategoryDto(@NotNull ProductCategory category) {
        super(category);

        this.name = category.getName();
    }

    public String getName() {
        return name;
    }
}
