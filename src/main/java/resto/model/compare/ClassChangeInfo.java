/*
 * Compares two versions of a class, adding the inherited-class list to the inherited name check
 * and exposing one change record per field pair as sub-items.
 */
package resto.model.compare;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

import resto.model.ChangeStatus;
import resto.model.ClassInfo;
import resto.model.FieldInfo;
import resto.model.ValidationInfo;
import resto.model.validators.ModelValidatorsRegistry;

public class ClassChangeInfo extends ItemChangeInfo<ClassInfo, FieldInfo, FieldChangeInfo> {

    private Collection<FieldChangeInfo> fieldChangeInfoCollection = null;

    public ClassChangeInfo(ClassInfo currentItemInfo, ClassInfo newItemInfo) {
        super(currentItemInfo, newItemInfo);
    }

    @NotNull
    @Override
    protected ChangeStatus localCompare() {
        ChangeStatus status = super.localCompare();
        // Order is ignored but counts matter: inherited [A, B] against [B, A] stays NOT_CHANGED,
        // while [A] against [A, B] becomes CHANGED.
        if (status == ChangeStatus.NOT_CHANGED &&
                !CollectionUtils.isEqualCollection(getCurrentItemInfo().getInheritedClasses(), getNewItemInfo().getInheritedClasses())) {
            status = ChangeStatus.CHANGED;
        }
        return status;
    }

    @Override
    public Collection<FieldChangeInfo> getSubItems() {
        // Built on first request and then cached; a missing side contributes null instead of a
        // field list.
        if (fieldChangeInfoCollection == null) {
            fieldChangeInfoCollection = createSubItems(getCurrentItemInfo() != null
                            ? getCurrentItemInfo().getFields() : null,
                    getNewItemInfo() != null ? getNewItemInfo().getFields() : null);
        }
        return fieldChangeInfoCollection;
    }

    @Override
    public FieldChangeInfo createSubChangeInfo(FieldInfo item1, FieldInfo item2) {
        // The current field goes first, the new field second.
        return new FieldChangeInfo(item1, item2);
    }

    @Override
    public Collection<ValidationInfo> localValidate() {
        // Runs the class validators against this record.
        return localValidate(this, ModelValidatorsRegistry.CLASS_VALIDATORS);
    }
}
