/*
 * Describes how one item differs between a current and a new version of a model tree, and builds
 * the same description for its nested items. compare starts from localCompare and folds in the
 * status of each sub item from getSubItems, while getChangeStatus runs it lazily and caches the
 * result. Sub items are paired by key in createSubItems, and subclasses choose the change info
 * type through createSubChangeInfo. validate and getChangesDescription walk the same tree, the
 * latter printing only changed branches.
 */
package resto.model.compare;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.model.AbstractInfo;
import resto.model.ChangeStatus;
import resto.model.ModelValidator;
import resto.model.ValidationInfo;
import resto.model.validators.ModelItemValidator;
import resto.utils.Exceptions;
import resto.utils.Functions;

/**
 * Description of changes between the current and the new version of some AbstractInfo.
 * getSubItems returns the change descriptions of the nested items (e.g. classes of a model);
 * they are compared and validated recursively when the item itself is changed or not changed.
 * If the item is added or removed, its nested items are not compared.
 */
public abstract class ItemChangeInfo<T extends AbstractInfo, TSub extends AbstractInfo, TSubChangeInfo extends ItemChangeInfo<TSub, ?, ?>> {

    /**
     * Either version may be null when the item exists on one side only.
     */
    private final T currentItemInfo;
    private final T newItemInfo;

    /**
     * Null until compare runs, either directly or through getChangeStatus; compare overwrites it
     * on every call.
     */
    @Nullable
    private ChangeStatus changeStatus;

    /**
     * Refilled by each validate call and holds only the failed results of this item, not those of
     * its sub items.
     */
    private final Collection<ValidationInfo> validationInfos = new ArrayList<>();

    protected ItemChangeInfo(T currentItemInfo, T newItemInfo) {
        // A null on one side is allowed and later yields ADDED or REMOVED in localCompare; only a
        // pair of nulls is rejected.
        if (currentItemInfo == null && newItemInfo == null) {
            throw Exceptions.illegalArgument("Unable to compare null with null");
        }
        this.currentItemInfo = currentItemInfo;
        this.newItemInfo = newItemInfo;
    }

    @NotNull
    public ChangeStatus getChangeStatus() {
        // The first call runs the full recursive compare; later calls return the cached status
        // unless compare is called again.
        if (changeStatus == null) {
            changeStatus = compare();
        }
        return changeStatus;
    }

    public T getCurrentItemInfo() {
        return currentItemInfo;
    }

    public T getNewItemInfo() {
        return newItemInfo;
    }

    protected abstract Collection<ValidationInfo> localValidate();

    /**
     * Runs every validator in iteration order against the change info and keeps only the results
     * that are not valid, so an empty collection means every check passed.
     */
    protected static <TChangeInfo extends ItemChangeInfo<?, ?, ?>> Collection<ValidationInfo> localValidate(
            TChangeInfo changeInfo, Iterable<ModelItemValidator<TChangeInfo>> validators) {
        Collection<ValidationInfo> validationInfoCollection = new ArrayList<>();
        for (ModelItemValidator<TChangeInfo> validator: validators) {
            ValidationInfo validationInfo = validator.validate(changeInfo);
            if (!validationInfo.isValid()) {
                validationInfoCollection.add(validationInfo);
            }
        }
        return validationInfoCollection;
    }

    public final Collection<ValidationInfo> validate() {
        // Cleared first so repeated calls don't accumulate duplicate results.
        validationInfos.clear();
        validationInfos.addAll(localValidate());
        // Sub items are validated only when both versions exist; each sub item keeps its results
        // in its own validationInfos, and they are not merged into the collection returned here.
        if (getChangeStatus() == ChangeStatus.CHANGED || getChangeStatus() == ChangeStatus.NOT_CHANGED) {
            for (TSubChangeInfo subItem : this.getSubItems()) {
                subItem.validate();
            }
        }
        return validationInfos;
    }

    /**
     * Сравнение двух сущностей: сначала localCompare(), затем, если сущность изменена или не изменена,
     * сравниваются вложенные элементы; изменение любого из них делает сущность изменённой.
     */
    @NotNull
    public final ChangeStatus compare() {
        changeStatus = localCompare();
        if (changeStatus == ChangeStatus.CHANGED ||
                changeStatus == ChangeStatus.NOT_CHANGED) {
            for (TSubChangeInfo subItem : this.getSubItems()) {
                // Each sub item is compared again here, which also refreshes its cached status; an
                // ADDED or REMOVED sub item counts as changed because isChanged excludes only
                // NOT_CHANGED.
                subItem.compare();
                if (subItem.isChanged()) {
                    changeStatus = ChangeStatus.CHANGED;
                }
            }
        }
        return changeStatus;
    }

    /**
     * Происходит сравнение только того, что относится к самой сущности. По умолчанию, сравнение по имени.
     * Унаследованные классы могут переопределять.
     */
    @NotNull
    protected ChangeStatus localCompare() {
        if (currentItemInfo == null && newItemInfo == null) {
            throw Exceptions.illegalState();
        }
        if (currentItemInfo == null) {
            return ChangeStatus.ADDED;
        } else if (newItemInfo == null) {
            return ChangeStatus.REMOVED;
        } else {
            // Guava's Objects.equal tolerates nulls, so two null names count as equal.
            return Objects.equal(currentItemInfo.getName(), newItemInfo.getName())
                    ? ChangeStatus.NOT_CHANGED
                    : ChangeStatus.CHANGED;
        }
    }

    public Collection<ValidationInfo> getValidationInfos() {
        return validationInfos;
    }

    private String getChangeString() {
        // For ADDED only the new version exists and for REMOVED only the current one, so each
        // branch prints the side that is not null.
        switch (getChangeStatus()) {
            case ADDED:
                return "Added " + getNewItemInfo().toString();
            case REMOVED:
                return "Removed " + getCurrentItemInfo().toString();
            case CHANGED:
                return "Changed " + getCurrentItemInfo().toString() + " to " + getNewItemInfo().toString();
            default:
                // Reached for NOT_CHANGED; getChangesDescription never asks for this string
                // because it returns an empty string for unchanged items.
                return "Not changed " + getNewItemInfo().toString();
        }
    }

    public String getChangesDescription() {
        return getChangesDescription(0);
    }

    /**
     * Builds an indented tree: this item's line at padding tabs, each validation message on its
     * own line one tab deeper, then the sub item descriptions at that deeper padding. For example,
     * at padding 0 a changed model with one failed check gives the change string, a comma, a
     * newline, a space, one tab and the message, a newline, and then its changed classes indented
     * by one tab.
     */
    public String getChangesDescription(int padding) {
        if (isChanged()) {
            final StringBuilder resultBuilder = new StringBuilder();
            pad(resultBuilder, padding);
            resultBuilder.append(getChangeString());
            padding = padding + 1;
            if (getValidationInfos() != null) {
                for (ValidationInfo validationInfo: getValidationInfos()) {
                    resultBuilder.append(",\n ");
                    pad(resultBuilder, padding);
                    resultBuilder.append(validationInfo.getMessage());
                }
                resultBuilder.append('\n');
            }
            // Nested items of an added or removed item are not listed, only those of a CHANGED
            // one.
            if (getChangeStatus() == ChangeStatus.CHANGED) {
                for (TSubChangeInfo subChangeInfo : getSubItems()) {
                    resultBuilder.append(subChangeInfo.getChangesDescription(padding));
                }
            }
            return resultBuilder.toString();
        } else {
            return "";
        }
    }

    private static void pad(StringBuilder resultBuilder, int padding) {
        for (int i = 0; i < padding; i ++) {
            resultBuilder.append('\t');
        }
    }

    public abstract Collection<TSubChangeInfo> getSubItems();

    /**
     * Pairs items of the two collections by key, taking collection1 as the current side and
     * collection2 as the new side. With current {A, B} and new {B, C}, the sorted keys A, B, C
     * give the pairs (A, null), (B, B) and (null, C), which compare as REMOVED, by name, and
     * ADDED.
     */
    protected Collection<TSubChangeInfo> createSubItems(Collection<TSub> collection1, Collection<TSub> collection2) {
        Map<String, TSub> items1ByName = toMapByName(collection1, collection2);
        Map<String, TSub> items2ByName = toMapByName(collection2, collection1);
        Set<String> unitedKeys = new TreeSet<>(items1ByName.keySet()); // сделано ради сортировки
        unitedKeys.addAll(items2ByName.keySet());
        Collection<TSubChangeInfo> subChangeInfos = new ArrayList<>(unitedKeys.size());
        for (String name: unitedKeys) {
            TSub item1 = items1ByName.get(name);
            TSub item2 = items2ByName.get(name);
            subChangeInfos.add(createSubChangeInfo(item1, item2));
        }
        return subChangeInfos;
    }

    /**
     * A null collection, as when one side of the parent is missing, maps to an empty map, so every
     * item of the other side ends up unpaired.
     */
    private Map<String, TSub> toMapByName(@Nullable Collection<TSub> collectionToMap, @Nullable Collection<TSub> anotherCollection) {
        return collectionToMap != null ? toMapByNameInternal(collectionToMap, anotherCollection) : Collections.emptyMap();
    }

    protected Map<String, TSub> toMapByNameInternal(
            @NotNull Collection<TSub> collectionToMap,
            @Nullable Collection<TSub> anotherCollection) {
        // The default keys each item by ModelValidator.ITEM_NAME_FUNCTION and passes
        // Functions.firstElementAggregator for items sharing a key; anotherCollection is not used
        // here, while ModelChangeInfo's override reads it.
        return Functions.transformToMap(collectionToMap, ModelValidator.ITEM_NAME_FUNCTION, Functions.<TSub>firstElementAggregator());
    }

    /**
     * item1 comes from the current side and item2 from the new side; either may be null.
     */
    public abstract TSubChangeInfo createSubChangeInfo(TSub item1, TSub item2);

    /**
     * ADDED and REMOVED count as changed, just as CHANGED does.
     */
    public boolean isChanged() {
        return getChangeStatus() != ChangeStatus.NOT_CHANGED;
    }

}
