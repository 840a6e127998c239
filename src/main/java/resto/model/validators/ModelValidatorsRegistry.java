/*
 * The checks run on a class model change, per level. A field's database mapping (Hibernate type,
 * column, embedding, large object, enum storage, attribute overrides) must not change, nor may a
 * field's type or the constants of an enum be removed, since stored data would no longer be read.
 */
package resto.model.validators;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import resto.model.ChangeStatus;
import resto.model.FieldInfo;
import resto.model.ValidationInfo;
import resto.model.compare.ClassChangeInfo;
import resto.model.compare.EnumChangeInfo;
import resto.model.compare.FieldChangeInfo;
import resto.model.compare.ModelChangeInfo;
import resto.model.compare.TypeChangeInfo;

/**
 * Holds the validators for each level of a model change as immutable lists: one enum check for
 * classes, six mapping checks for fields, one name check for types and none for the model.
 * TypeChangeInfo passes TYPE_VALIDATORS to localValidate, so each entry receives the change info
 * of its own level.
 */
public class ModelValidatorsRegistry {

    /** No check at model level: the classes are checked one by one. */
    public static final List<ModelItemValidator<ModelChangeInfo>> MODEL_VALIDATORS = ImmutableList.of();

    public static final List<ModelItemValidator<ClassChangeInfo>> CLASS_VALIDATORS = ImmutableList.of(
            ModelValidatorsRegistry::validateEnumValuesKept);

    /**
     * Each entry pairs an extractor of one FieldInfo value with a message that names the value,
     * the field and both the current and the new value.
     */
    public static final List<ModelItemValidator<FieldChangeInfo>> FIELDS_VALIDATORS = ImmutableList.of(
            fieldValidator("Hibernate type", FieldInfo::getHibernateType),
            fieldValidator("column", FieldInfo::getColumn),
            fieldValidator("embedded flag", FieldInfo::isEmbeddedOrNull),
            fieldValidator("lob flag", FieldInfo::isLobOrNull),
            fieldValidator("enum storage", FieldInfo::getEnumeratedType),
            fieldValidator("attribute overrides", FieldInfo::getAttributeOverridesUnmodifiable));

    public static final List<ModelItemValidator<TypeChangeInfo>> TYPE_VALIDATORS = ImmutableList.of(
            ModelValidatorsRegistry::validateTypeName);

    private ModelValidatorsRegistry() {
    }

    /**
     * The message reads both values with the same extractor; the field name is taken from the new
     * FieldInfo.
     */
    private static BasicFieldValidator fieldValidator(String what, Function<FieldInfo, Object> value) {
        return new BasicFieldValidator(value, changeInfo -> String.format("The %s of field %s changed from %s to %s",
                what, changeInfo.getNewItemInfo().getName(),
                value.apply(changeInfo.getCurrentItemInfo()), value.apply(changeInfo.getNewItemInfo())));
    }

    /**
     * Only an enum whose status is CHANGED is checked; added or removed enums and all other
     * classes pass.
     */
    private static ValidationInfo validateEnumValuesKept(ClassChangeInfo changeInfo) {
        if (!(changeInfo instanceof EnumChangeInfo) || changeInfo.getChangeStatus() != ChangeStatus.CHANGED) {
            return ValidationInfo.valid();
        }
        final EnumChangeInfo enumChangeInfo = (EnumChangeInfo) changeInfo;
        // Computes the current values minus the new ones. Current [A, B, C] and new [A, C, D]
        // leave [B], which is an error, while adding or reordering constants passes.
        List<String> removedValues = new ArrayList<>(enumChangeInfo.getCurrentItemInfo().getValues());
        removedValues.removeAll(enumChangeInfo.getNewItemInfo().getValues());
        return removedValues.isEmpty()
                ? ValidationInfo.valid()
                : ValidationInfo.error(String.format("Values %s of enum %s removed", removedValues, enumChangeInfo.getNewItemInfo().getName()));
    }

    /**
     * Fails only when the type name differs. A type marked CHANGED just for its argument count
     * passes here, since each argument is checked as its own sub-item.
     */
    private static ValidationInfo validateTypeName(TypeChangeInfo changeInfo) {
        if (changeInfo.getChangeStatus() != ChangeStatus.CHANGED
                || Objects.equals(changeInfo.getCurrentItemInfo().getName(), changeInfo.getNewItemInfo().getName())) {
            return ValidationInfo.valid();
        }
        return ValidationInfo.error(String.format("Type changed from %s to %s",
                changeInfo.getCurrentItemInfo(), changeInfo.getNewItemInfo()));
    }
}
