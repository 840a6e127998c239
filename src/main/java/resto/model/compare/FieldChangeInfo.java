/*
 * Compares two versions of a field; the type comparison is its only sub-item, built once in the
 * constructor from the two field types.
 */
package resto.model.compare;

import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.model.ChangeStatus;
import resto.model.FieldInfo;
import resto.model.TypeInfo;
import resto.model.ValidationInfo;
import resto.model.validators.ModelItemValidator;
import resto.model.validators.ModelValidatorsRegistry;

public class FieldChangeInfo extends ItemChangeInfo<FieldInfo, TypeInfo, TypeChangeInfo> {

    private TypeChangeInfo typeChangeInfo;

    public FieldChangeInfo(FieldInfo currentItemInfo, FieldInfo newItemInfo) {
        super(currentItemInfo, newItemInfo);
        // A missing field on either side gives a null type on that side.
        typeChangeInfo = new TypeChangeInfo(currentItemInfo != null ?
                currentItemInfo.getType() : null, newItemInfo != null ? newItemInfo.getType() : null);
    }

    @Override
    public Collection<ValidationInfo> localValidate() {
        return localValidate(this, ModelValidatorsRegistry.FIELDS_VALIDATORS);
    }

    @NotNull
    @Override
    protected ChangeStatus localCompare() {
        ChangeStatus status =  super.localCompare();
        // An otherwise unchanged field still counts as CHANGED if its default-value flag or
        // nullability differs, or if any field validator reports a change; the lazy filter stops
        // at the first such validator.
        if (status == ChangeStatus.NOT_CHANGED &&
                (getCurrentItemInfo().hasDefaultValue() != getNewItemInfo().hasDefaultValue() ||
                    getCurrentItemInfo().isNullable() != getNewItemInfo().isNullable() ||
                        Iterables.filter(ModelValidatorsRegistry.FIELDS_VALIDATORS,
                                (item) -> ((ModelItemValidator) item).isChanged(this)).iterator().hasNext()))
            status = ChangeStatus.CHANGED;
        return status;
    }

    @Override
    public Collection<TypeChangeInfo> getSubItems() {
        // Always exactly one element, even when both types are null.
        return Collections.singleton(typeChangeInfo);
    }

    @Override
    public TypeChangeInfo createSubChangeInfo(TypeInfo item1, TypeInfo item2) {
        // Builds a fresh type record; getSubItems returns the one made in the constructor instead.
        return new TypeChangeInfo(item1, item2);
    }
}
