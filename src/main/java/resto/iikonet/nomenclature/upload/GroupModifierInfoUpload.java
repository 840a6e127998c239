/*
 * Group modifier of a product uploaded to the cloud service: the group's amount limits and flags,
 * plus the modifiers of the group's child products.
 */
package resto.iikonet.nomenclature.upload;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class GroupModifierInfoUpload extends ModifierInfoUpload {
    private boolean childModifiersHaveMinMaxRestrictions;
    @NotNull
    private final List<ModifierInfoUpload> childModifiers = new LinkedList<>();

    public GroupModifierInfoUpload(@NotNull UUID modifierId) {
        super(modifierId);
    }

    public void setChildModifiersHaveMinMaxRestrictions(boolean childModifiersHaveMinMaxRestrictions) {
        this.childModifiersHaveMinMaxRestrictions = childModifiersHaveMinMaxRestrictions;
    }

    @NotNull
    public List<ModifierInfoUpload> getChildModifiers() {
        return childModifiers;
    }
}
