/*
 * Builds the API representation of a product group from a ProductGroup entity, and serves as a
 * field-serialized Jackson holder whose no-arg constructor is protected, so outside code creates
 * it from an entity. The constructor copies the fields shared by the product tree into inherited
 * fields, turning references into UUIDs, and adds the group's department visibility filter.
 */
package resto.api.v2.entities.product.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductGroup;
import resto.db.Guid;

@NoArgsConstructor(access = AccessLevel.PROTECTED)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class ProductGroupDto extends ProductTreeEntityDto {

    @Getter
    @Setter
    private DepartmentFilterDto visibilityFilter;

    public ProductGroupDto(@NotNull ProductGroup productGroup) {
        this.id = Guid.toUuidNullable(productGroup);
        this.deleted = productGroup.isDeleted();
        this.name = productGroup.getName();
        this.description = productGroup.getDescription();
        this.num = productGroup.getNum();
        this.code = productGroup.getCode();
        this.parent = Guid.toUuidNullable(productGroup.getParent());
        // Choice bindings are converted with their child modifiers, the same way as for products.
        this.modifiers = productGroup.getModifiers()
                .stream()
                .map(choiceBinding -> new ChoiceBindingDto(choiceBinding, choiceBinding.getChildModifiers()))
                .collect(Collectors.toList());
        this.taxCategory = Guid.toUuidNullable(productGroup.getTaxCategory());
        this.category = Guid.toUuidNullable(productGroup.getCategory());
        this.accountingCategory = Guid.toUuidNullable(productGroup.getAccountingCategory());
        // Unlike ProductDto, the group's colors are always wrapped without a null check.
        this.color = new RGBColorDto(productGroup.getColor());
        this.fontColor = new RGBColorDto(productGroup.getFontColor());
        this.frontImageId = (productGroup.getFrontImage() == null) ? null : Guid.toUUID(
                productGroup.getFrontImage().getImageId());
        this.position = productGroup.getPosition();
        // A group without a visibility filter leaves visibilityFilter null, and Jackson writes
        // that null as it stands.
        if (productGroup.getVisibilityFilter() != null) {
            this.visibilityFilter = new DepartmentFilterDto(productGroup.getVisibilityFilter());
        }
    }

}
