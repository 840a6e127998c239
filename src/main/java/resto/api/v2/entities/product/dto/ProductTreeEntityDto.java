/*
 * Fields that the v2 API representations of products and product groups share: identity, naming,
 * nomenclature num and fast code, parent group, modifier bindings, tax, product and accounting
 * categories (as UUIDs), colours, front image and position. Subclasses fill them from their
 * entity; Jackson reads and writes the fields directly.
 */
package resto.api.v2.entities.product.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.jetbrains.annotations.Nullable;

@Getter
@Setter
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class ProductTreeEntityDto {

    @Nullable
    protected UUID id;

    protected boolean deleted;

    protected String name;

    @Nullable
    protected String description;

    protected String num;

    @Nullable
    protected String code;

    @Nullable
    protected UUID parent;

    @Nullable
    protected List<ChoiceBindingDto> modifiers;

    @Nullable
    protected UUID taxCategory;

    @Nullable
    protected UUID category;

    @Nullable
    protected UUID accountingCategory;

    @Nullable
    protected RGBColorDto color;

    @Nullable
    protected RGBColorDto fontColor;

    @Nullable
    protected UUID frontImageId;

    @Nullable
    protected Integer position;
}
