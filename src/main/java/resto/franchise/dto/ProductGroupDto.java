/*
 * Builds the product group XML element for franchise replication: the nomenclature fields of the
 * base class, plus the group's product category and tax category when the CATEGORY and
 * TAX_CATEGORY fields are replicated.
 */
package resto.franchise.dto;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductGroup;
import resto.franchise.ProductGroupReplicatableField;

@XmlRootElement(name = "productGroup")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProductGroupDto extends ProductTreeEntityDto {

    /**
     * Для JAXB.
     */
    private ProductGroupDto() {
    }

    public ProductGroupDto(@NotNull ProductGroup productGroup, @NotNull Collection<ProductGroupReplicatableField> fields) {
        super(productGroup);
        if (fields.contains(ProductGroupReplicatableField.CATEGORY)) {
            this.productCategory = DtoHelper.getOriginalUUIDNullable(productGroup.getCategory());
        }
        if (fields.contains(ProductGroupReplicatableField.TAX_CATEGORY)) {
            this.taxCategory = DtoHelper.getOriginalUUIDNullable(productGroup.getTaxCategory());
        }
    }
}
