/*
 * Converts modifier bindings between the API form and the back-end ChoiceBinding, and checks their
 * amount rules. The constructor copies an entity into a DTO, and convertFrom builds a new entity
 * from a DTO by resolving the modifier id. Bindings form a two-level tree: a top binding whose
 * childModifiers are plain bindings. Both conversions pass null as the children of each child, so
 * nothing below the second level is kept. validateParams does not walk childModifiers itself; each
 * child has to be validated with its own call that passes the top binding as parent, and all calls
 * can share one error collection.
 */
package resto.api.v2.entities.product.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.google.common.collect.Range;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ErrorCodesDto;
import resto.api.v1.helper.EntityResolverHelper;
import resto.api.v2.closedSessions.dto.ErrorDto;
import resto.back.store.ProductTreeEntity;
import resto.db.Guid;
import resto.front.ChoiceBinding;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

/**
 * Jackson reads and writes the fields directly, since getter and setter detection is off; renaming
 * a field changes the JSON property, while the accessors play no part in it.
 */
@SuppressWarnings("WeakerAccess")
@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE)
public class ChoiceBindingDto {

    /**
     * Подгруппа модификаторов или модификатор
     */
    @Nullable
    private UUID modifier;

    /**
     * Удалена ли связь с подгруппой модификаторов или модификатором
     */
    private boolean deleted;

    /**
     * Количество, указываемое для модификатора {@link #modifier} по умолчанию.
     * Если «Скрывать выбор модификатора (кроме значения по умолчанию)» = true, то поле может принимать только одно из двух значений:
     * 0, либо значения указанного в {@link #minimumAmount}.
     */
    private int defaultAmount = 0;

    /**
     * Количество бесплатных модификаторов в группе для {@link #modifier}.
     * Не может быть больше {@link #maximumAmount}.
     * Если «Ограничения применяются для дочерних модификаторов» = false, то поле должно быть равно аналогичному полю на вышестоящем модификаторе.
     * Если их ещё нет, то значение должно быть равно 0.
     */
    private int freeOfChargeAmount = 0;

    /**
     * Минимальное количество любого модификатора из *видимых* модификаторов (редактируемых, реально отображаемых для выбора, не {@link #hideIfDefaultAmount}=true),
     * которое должно быть выбрано или в {@link #defaultAmount} (если {@link #hideIfDefaultAmount}=true).
     * Если «Ограничения применяются для дочерних модификаторов» = false, то поле должно быть равно аналогичным полям на вышестоящем модификаторе.
     * Если их ещё нет, то значение должно быть равно 0.
     * Если задано значение > 0, то в группе должен быть задан ещё модификатор со значением == {@link #minimumAmount} и поле {@link #defaultAmount} должно быть == {@link #minimumAmount}
     */
    private int minimumAmount = 0;

    /**
     * Максимально допустимое количество любого модификатора из группы.
     * Если «Ограничения применяются для дочерних модификаторов» = false, то поле должно быть равно аналогичным полям на вышестоящем модификаторе.
     * Если их ещё нет, то значение должно быть равно 1.
     */
    private int maximumAmount = 1;

    /**
     * Скрывать выбор модификатора (кроме значения по умолчанию)
     */
    private boolean hideIfDefaultAmount;

    /**
     * Ограничения применяются для дочерних модификаторов
     */
    private boolean childModifiersHaveMinMaxRestrictions;

    /**
     * Возможность выбора количества доли
     */
    private boolean splittable;

    /**
     * Дочерние модификаторы (узлы варианта)
     */
    @Nullable
    private List<ChoiceBindingDto> childModifiers;

    /**
     * Leaves every field at its declared default: amounts 0 except maximumAmount 1, flags false,
     * and modifier and childModifiers null.
     */
    @SuppressWarnings("UnusedDeclaration")
    protected ChoiceBindingDto() { }

    /**
     * Copies the entity's amount and flag values one to one; the children come from the separate
     * argument, not from the entity.
     */
    public ChoiceBindingDto(
            final @NotNull ChoiceBinding choiceBinding,
            @Nullable final Collection<ChoiceBinding> childModifiers) {
        modifier = Guid.toUuidNullable(choiceBinding.getModifier());
        // Takes the deleted state of the referenced modifier entity itself, not a flag of the
        // binding; convertFrom does not read it back.
        deleted = choiceBinding.getModifier().isDeleted();
        defaultAmount = choiceBinding.getDefaultAmount();
        freeOfChargeAmount = choiceBinding.getFreeOfChargeAmount();
        minimumAmount = choiceBinding.getMinimumAmount();
        maximumAmount = choiceBinding.getMaximumAmount();
        hideIfDefaultAmount = choiceBinding.isHideIfDefaultAmount();
        childModifiersHaveMinMaxRestrictions = choiceBinding.isChildModifiersHaveMinMaxRestrictions();
        splittable = choiceBinding.isSplittable();

        // Each child is built with null children, so only one level below this binding is copied;
        // a null collection stays null rather than becoming an empty list.
        this.childModifiers = childModifiers == null ? null : childModifiers.stream()
                .map(dto -> new ChoiceBindingDto(dto, null))
                .collect(Collectors.toList());
    }

    /**
     * Takes the children from childModifiersDto rather than from dto.getChildModifiers(), so that
     * list must be passed explicitly for the children to be kept.
     */
    public static ChoiceBinding convertFrom(
            final @NotNull ChoiceBindingDto dto,
            final @Nullable Collection<ChoiceBindingDto> childModifiersDto) {
        // Fails with a NullPointerException carrying "Modifier not specified" before any lookup
        // when the DTO has no modifier id.
        Objects.requireNonNull(dto.getModifier(), "Modifier not specified");
        ProductTreeEntity productTreeEntity = EntityResolverHelper.resolveCachedEntity(ProductTreeEntity.class, dto.getModifier());
        // The second argument is true exactly when minimumAmount is positive: a minimum of 1 gives
        // true and a minimum of 0 gives false.
        ChoiceBinding choiceBinding = new ChoiceBinding(productTreeEntity, dto.getMinimumAmount() > 0);
        choiceBinding.setDefaultAmount(dto.getDefaultAmount());
        choiceBinding.setFreeOfChargeAmount(dto.getFreeOfChargeAmount());
        choiceBinding.setMinimumAmount(dto.getMinimumAmount());
        choiceBinding.setMaximumAmount(dto.getMaximumAmount());
        choiceBinding.setHideIfDefaultAmount(dto.isHideIfDefaultAmount());
        choiceBinding.setChildModifiersHaveMinMaxRestrictions(dto.isChildModifiersHaveMinMaxRestrictions());
        choiceBinding.setSplittable(dto.isSplittable());

        // Children are converted with null grandchildren, so deeper levels are dropped; with a
        // null collection no child list is set on the entity at all.
        if (childModifiersDto != null) {
            List<ChoiceBinding> childModifiers = childModifiersDto.stream()
                    .map(bindingDto -> convertFrom(bindingDto, null))
                    .collect(Collectors.toList());
            choiceBinding.setChildModifiers(childModifiers);
        }
        return choiceBinding;
    }

    /**
     * Appends problems to errors without clearing it, so one collection can gather results for a
     * whole tree; pass null as parent for a top binding and that top binding as parent for each of
     * its children.
     */
    public void validateParams(
            final @NotNull Collection<ErrorDto> errors,
            @Nullable final ChoiceBindingDto parent) {
        // The literal "null" keeps errors attributable to an entry even when no modifier id was
        // given.
        final String modifierId = modifier == null ? "null" : Guid.formatUUID(modifier);

        // Both range checks return early, so a broken range reports exactly one
        // WRONG_MIN_MAX_AMOUNT and skips the other checks. This also ensures min <= max before
        // Range.closed is built later, which would otherwise throw IllegalArgumentException.
        // Example: min 3 and max 2 add one error and stop.
        if (minimumAmount < 0 || maximumAmount < 0) {
            errors.add(new ErrorDto(modifierId, ErrorCodesDto.WRONG_MIN_MAX_AMOUNT));
            return;
        }
        if (minimumAmount > maximumAmount) {
            errors.add(new ErrorDto(modifierId, ErrorCodesDto.WRONG_MIN_MAX_AMOUNT));
            return;
        }

        // The rule set depends only on whether a parent is given, not on whether childModifiers is
        // set.
        if (parent != null) {
            validateAsChild(errors, parent);
        } else {
            validateAsSingle(errors);
        }
    }

    /**
     * Unlike the range checks, these rules do not stop at the first failure, so one child can add
     * several errors.
     */
    private void validateAsChild(
            final @NotNull Collection<ErrorDto> errors,
            final @NotNull ChoiceBindingDto parent) {
        final String modifierId = modifier == null ? "null" : Guid.formatUUID(modifier);

        // A child may not set the restriction flag for its own children, whatever its parent says.
        if (childModifiersHaveMinMaxRestrictions) {
            errors.add(new ErrorDto(modifierId, ErrorCodesDto.NOT_GROUP_MODIFIER_HAS_CHILD_RESTRICTION));
        }
        if (parent.isChildModifiersHaveMinMaxRestrictions()) {
            // The range is inclusive on both ends: with min 0 and max 2, defaults 0, 1 and 2 pass
            // and 3 fails.
            if (!Range.closed(minimumAmount, maximumAmount).contains(defaultAmount)) {
                errors.add(new ErrorDto(modifierId, ErrorCodesDto.HAS_RESTRICTION_AND_DEFAULT_AMOUNT_OUT_OF_RANGE));
            }

            // Example: parent free 2 with child free 3 and max 5 fails here but passes the next
            // check.
            if (freeOfChargeAmount > parent.getFreeOfChargeAmount()) {
                errors.add(new ErrorDto(modifierId, ErrorCodesDto.HAS_RESTRICTION_AND_FREE_OF_CHARGE_AMOUNT_MORE_THAN_PARENT));
            }

            if (freeOfChargeAmount > maximumAmount) {
                errors.add(new ErrorDto(modifierId, ErrorCodesDto.HAS_RESTRICTION_AND_FREE_OF_CHARGE_AMOUNT_MORE_THAN_MAX));
            }
        } else {
            // Without parent restrictions the child must keep min and max at 0; the field defaults
            // of 0 and 1 fail here, so maximumAmount has to be set to 0 explicitly.
            if (minimumAmount != 0 || maximumAmount != 0) {
                errors.add(new ErrorDto(modifierId, ErrorCodesDto.NO_RESTRICTION_AND_MIN_MAX_NOT_ZERO));
            }
            // The free-of-charge amount has to match the parent exactly, e.g. parent 1 and child 0
            // is an error.
            if (parent.getFreeOfChargeAmount() != freeOfChargeAmount) {
                errors.add(new ErrorDto(modifierId, ErrorCodesDto.NO_RESTRICTION_AND_FREE_OF_CHARGE_AMOUNT_NOT_EQUAL_VALUE_IN_PARENT));
            }
        }
    }

    /**
     * Rules for a binding with no parent; as with the child rules, every failing check adds its
     * own error.
     */
    private void validateAsSingle(final @NotNull Collection<ErrorDto> errors) {
        final String modifierId = modifier == null ? "null" : Guid.formatUUID(modifier);

        // The defaults of min 0, max 1 and default 0 pass; a default of 2 would fail.
        if (!Range.closed(minimumAmount, maximumAmount).contains(defaultAmount)) {
            errors.add(new ErrorDto(modifierId, ErrorCodesDto.DEFAULT_AMOUNT_OUT_OF_RANGE));
        }
        if (freeOfChargeAmount > maximumAmount) {
            errors.add(new ErrorDto(modifierId, ErrorCodesDto.FREE_OF_CHARGE_AMOUNT_MORE_THAN_MAX));
        }
        // A binding checked without a parent may set neither the child-restriction flag nor
        // hideIfDefaultAmount.
        if (childModifiersHaveMinMaxRestrictions) {
            errors.add(new ErrorDto(modifierId, ErrorCodesDto.NOT_GROUP_MODIFIER_HAS_CHILD_RESTRICTION));
        }
        if (hideIfDefaultAmount) {
            errors.add(new ErrorDto(modifierId, ErrorCodesDto.SINGLE_MODIFIER_HIDE_DEFAULT_AMOUNT));
        }
    }

    /**
     * Подгруппа модификаторов или модификатор
     */
    @Nullable
    public UUID getModifier() {
        // Null on a DTO built with the no-arg constructor until it is set; convertFrom rejects a
        // null value.
        return modifier;
    }

    /**
     * Подгруппа модификаторов или модификатор
     */
    public void setModifier(@NotNull final UUID modifier) {
        this.modifier = modifier;
    }

    /**
     * Удалена ли связь с подгруппой модификаторов или модификатором
     */
    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Количество, указываемое для модификатора {@link #modifier} по умолчанию.
     * Если «Скрывать выбор модификатора (кроме значения по умолчанию)» = true, то поле может принимать только одно из двух значений:
     * 0, либо значения указанного в {@link #minimumAmount}.
     */
    public int getDefaultAmount() {
        return defaultAmount;
    }

    /**
     * Количество, указываемое для модификатора {@link #modifier} по умолчанию.
     * Если «Скрывать выбор модификатора (кроме значения по умолчанию)» = true, то поле может принимать только одно из двух значений:
     * 0, либо значения указанного в {@link #minimumAmount}.
     */
    public void setDefaultAmount(int defaultAmount) {
        this.defaultAmount = defaultAmount;
    }

    /**
     * Количество бесплатных модификаторов в группе для {@link #modifier}.
     * Не может быть больше {@link #maximumAmount}.
     * Если «Ограничения применяются для дочерних модификаторов» = false, то поле должно быть равно аналогичному полю на вышестоящем модификаторе.
     * Если их ещё нет, то значение должно быть равно 0.
     */
    public int getFreeOfChargeAmount() {
        return freeOfChargeAmount;
    }

    /**
     * Количество бесплатных модификаторов в группе для {@link #modifier}.
     * Не может быть больше {@link #maximumAmount}.
     * Если «Ограничения применяются для дочерних модификаторов» = false, то поле должно быть равно аналогичному полю на вышестоящем модификаторе.
     * Если их ещё нет, то значение должно быть равно 0.
     */
    public void setFreeOfChargeAmount(int freeOfChargeAmount) {
        this.freeOfChargeAmount = freeOfChargeAmount;
    }

    /**
     * Минимальное количество любого модификатора из *видимых* модификаторов (редактируемых, реально отображаемых для выбора, не {@link #hideIfDefaultAmount}=true),
     * которое должно быть выбрано или в {@link #defaultAmount} (если {@link #hideIfDefaultAmount}=true).
     * Если «Ограничения применяются для дочерних модификаторов» = false, то поле должно быть равно аналогичным полям на вышестоящем модификаторе.
     * Если их ещё нет, то значение должно быть равно 0.
     * Если задано значение > 0, то в группе должен быть задан ещё модификатор со значением == {@link #minimumAmount} и поле {@link #defaultAmount} должно быть == {@link #minimumAmount}
     */
    public int getMinimumAmount() {
        return minimumAmount;
    }

    /**
     * Минимальное количество любого модификатора из *видимых* модификаторов (редактируемых, реально отображаемых для выбора, не {@link #hideIfDefaultAmount}=true),
     * которое должно быть выбрано или в {@link #defaultAmount} (если {@link #hideIfDefaultAmount}=true).
     * Если «Ограничения применяются для дочерних модификаторов» = false, то поле должно быть равно аналогичным полям на вышестоящем модификаторе.
     * Если их ещё нет, то значение должно быть равно 0.
     * Если задано значение > 0, то в группе должен быть задан ещё модификатор со значением == {@link #minimumAmount} и поле {@link #defaultAmount} должно быть == {@link #minimumAmount}
     */
    public void setMinimumAmount(int minimumAmount) {
        this.minimumAmount = minimumAmount;
    }

    /**
     * Максимально допустимое количество любого модификатора из группы.
     * Если «Ограничения применяются для дочерних модификаторов» = false, то поле должно быть равно аналогичным полям на вышестоящем модификаторе.
     * Если их ещё нет, то значение должно быть равно 1.
     */
    public int getMaximumAmount() {
        return maximumAmount;
    }

    /**
     * Максимально допустимое количество любого модификатора из группы.
     * Если «Ограничения применяются для дочерних модификаторов» = false, то поле должно быть равно аналогичным полям на вышестоящем модификаторе.
     * Если их ещё нет, то значение должно быть равно 1.
     */
    public void setMaximumAmount(int maximumAmount) {
        this.maximumAmount = maximumAmount;
    }

    /**
     * Скрывать выбор модификатора (кроме значения по умолчанию)
     */
    public boolean isHideIfDefaultAmount() {
        return hideIfDefaultAmount;
    }

    /**
     * Скрывать выбор модификатора (кроме значения по умолчанию)
     */
    public void setHideIfDefaultAmount(boolean hideIfDefaultAmount) {
        this.hideIfDefaultAmount = hideIfDefaultAmount;
    }

    /**
     * Ограничения применяются для дочерних модификаторов
     */
    public boolean isChildModifiersHaveMinMaxRestrictions() {
        return childModifiersHaveMinMaxRestrictions;
    }

    /**
     * Ограничения применяются для дочерних модификаторов
     */
    public void setChildModifiersHaveMinMaxRestrictions(boolean childModifiersHaveMinMaxRestrictions) {
        this.childModifiersHaveMinMaxRestrictions = childModifiersHaveMinMaxRestrictions;
    }

    /**
     * Возможность выбора количества доли
     */
    public boolean isSplittable() {
        return splittable;
    }

    /**
     * Возможность выбора количества доли
     */
    public void setSplittable(boolean splittable) {
        this.splittable = splittable;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it alter this DTO.
     */
    public @Nullable List<ChoiceBindingDto> getChildModifiers() {
        return childModifiers;
    }

    /**
     * Stores the given list as is; null means no children are given.
     */
    public void setChildModifiers(@Nullable List<ChoiceBindingDto> childModifiers) {
        this.childModifiers = childModifiers;
    }

}
