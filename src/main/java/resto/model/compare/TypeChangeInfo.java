/*
 * Compares two versions of a field type: the type names, then the type arguments paired by
 * position, each as its own sub-item.
 */
package resto.model.compare;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.model.ChangeStatus;
import resto.model.TypeInfo;
import resto.model.ValidationInfo;
import resto.model.validators.ModelValidatorsRegistry;

/**
 * Compares a field's current and new TypeInfo. localCompare adds an argument-count test to the
 * base comparison. getSubItems pairs the type arguments by position into nested TypeChangeInfo
 * items, built once and cached. localValidate runs the type checks of ModelValidatorsRegistry at
 * each level.
 */
public class TypeChangeInfo extends ItemChangeInfo<TypeInfo, TypeInfo, TypeChangeInfo> {

    private Collection<TypeChangeInfo> argumentChangeInfos = null;

    public TypeChangeInfo(TypeInfo currentItemInfo, TypeInfo newItemInfo) {
        super(currentItemInfo, newItemInfo);
    }

    @NotNull
    @Override
    protected ChangeStatus localCompare() {
        // If the base comparison finds no change, a different number of type arguments still marks
        // the type CHANGED, for example List<String> against a raw List.
        ChangeStatus status = super.localCompare();
        if (status == ChangeStatus.NOT_CHANGED
                && getCurrentItemInfo().getTypeArguments().size() != getNewItemInfo().getTypeArguments().size()) {
            status = ChangeStatus.CHANGED;
        }
        return status;
    }

    @Override
    protected Collection<ValidationInfo> localValidate() {
        return localValidate(this, ModelValidatorsRegistry.TYPE_VALIDATORS);
    }

    @Override
    public Collection<TypeChangeInfo> getSubItems() {
        if (argumentChangeInfos == null) {
            final List<TypeInfo> currentArguments = getCurrentItemInfo().getTypeArguments();
            final List<TypeInfo> newArguments = getNewItemInfo().getTypeArguments();
            // Pairs the arguments by index and pads the shorter side with null. For example,
            // current Map<K, V> against new List<E> gives a count of 2 and the pairs (K, E) and
            // (V, null).
            final int count = Math.max(currentArguments.size(), newArguments.size());
            argumentChangeInfos = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                argumentChangeInfos.add(createSubChangeInfo(i < currentArguments.size() ? currentArguments.get(i) : null,
                        i < newArguments.size() ? newArguments.get(i) : null));
            }
        }
        return argumentChangeInfos;
    }

    @Override
    public TypeChangeInfo createSubChangeInfo(TypeInfo item1, TypeInfo item2) {
        return new TypeChangeInfo(item1, item2);
    }
}
