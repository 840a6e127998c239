/*
 * Turns received modifier binding DTOs into ChoiceBinding values, resolving each modifier (a
 * product or a group of modifiers) and the child bindings through the import generator.
 */
package resto.franchise.importing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.ProductTreeEntity;
import resto.franchise.dto.ChoiceBindingDto;
import resto.front.ChoiceBinding;

/**
 * Holds only static helpers; the private constructor blocks instances.
 */
final class ChoiceBindings {

    private ChoiceBindings() {
    }

    /**
     * A null collection gives an empty list. Otherwise there is one binding per DTO, in iteration
     * order, and child bindings are built by recursion.
     */
    @NotNull
    static List<ChoiceBinding> toBindings(@NotNull FranchiseImportEntityGenerator generator,
                                          @Nullable Collection<ChoiceBindingDto> dtos) {
        List<ChoiceBinding> result = new ArrayList<>();
        if (dtos == null) {
            return result;
        }
        for (ChoiceBindingDto dto : dtos) {
            // Throws IllegalStateException if the modifier cannot be found, or if the entity found
            // is not a ProductTreeEntity.
            ProductTreeEntity modifier = generator.getEntityStrict(ProductTreeEntity.class, dto.getModifier());
            ChoiceBinding binding = new ChoiceBinding(modifier, dto.isRequired());
            binding.setMinimumAmount(dto.getMinimumAmount());
            binding.setMaximumAmount(dto.getMaximumAmount());
            binding.setDefaultAmount(dto.getDefaultAmount());
            binding.setFreeOfChargeAmount(dto.getFreeOfChargeAmount());
            binding.setHideIfDefaultAmount(dto.isHideIfDefaultAmount());
            binding.setSplittable(dto.isSplittable());
            binding.setChildModifiersHaveMinMaxRestrictions(dto.isChildModifiersHaveMinMaxRestrictions());
            // setChildModifiers is not called when the DTO has no child list, so the binding keeps
            // what its constructor set. The recursion goes as deep as the received nesting.
            if (dto.getChildModifiers() != null) {
                binding.setChildModifiers(toBindings(generator, dto.getChildModifiers()));
            }
            result.add(binding);
        }
        return result;
    }
}
