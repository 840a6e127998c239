/*
 * Turns a ModifierSchema into a modifierSchema XML element. It carries the schema's name, an
 * optional product scale UUID, the split flag and one ChoiceBindingDto per modifier inside a
 * modifiers wrapper. The shared replication fields come from the ReplicationEntityDto superclass
 * constructor, which runs before anything here.
 */
package resto.franchise.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.ModifierSchema;

@XmlRootElement(name = "modifierSchema")
@XmlAccessorType(XmlAccessType.FIELD)
public class ModifierSchemaDto extends ReplicationEntityDto {

    @NotNull
    private String name;

    @Nullable
    private UUID productScale;

    @XmlElementWrapper(name = "modifiers")
    @XmlElement(name = "modifier")
    @NotNull
    private final List<ChoiceBindingDto> modifiers = new ArrayList<>();

    /**
     * Stays false when an unmarshalled document carries no value for it.
     */
    private boolean splittableProduct = false;

    public ModifierSchemaDto() {
    }

    public ModifierSchemaDto(@NotNull ModifierSchema modifierSchema) {
        super(modifierSchema);
        name = modifierSchema.getName();
        productScale = DtoHelper.getOriginalUUIDNullable(modifierSchema.getProductScale());
        // Each source modifier becomes one ChoiceBindingDto, in the same order. The list is final,
        // so it is filled rather than replaced, and getModifiers returns this same list object.
        modifiers.addAll(modifierSchema.getModifiers().stream().map(ChoiceBindingDto::new).collect(Collectors.toList()));
        splittableProduct = modifierSchema.isSplittableProduct();
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    public UUID getProductScale() {
        return productScale;
    }

    @NotNull
    public List<ChoiceBindingDto> getModifiers() {
        return modifiers;
    }

    public boolean isSplittableProduct() {
        return splittableProduct;
    }
}
