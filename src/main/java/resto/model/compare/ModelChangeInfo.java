/*
 * Compares two versions of a model by pairing their classes and creating one change info per class
 * pair. getSubItems builds the pairs once from the classes of whichever sides exist, keyed by
 * simple name unless that name is ambiguous on either side, and compare, validate and the
 * description code reuse them. Validation uses the model validators from ModelValidatorsRegistry.
 */
package resto.model.compare;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.model.AbstractInfo;
import resto.model.ClassInfo;
import resto.model.EnumInfo;
import resto.model.ModelInfo;
import resto.model.ValidationInfo;
import resto.model.validators.ModelValidatorsRegistry;

public class ModelChangeInfo extends ItemChangeInfo<ModelInfo,ClassInfo,ClassChangeInfo> {

    /**
     * Built on the first getSubItems call and reused on every later call.
     */
    private Collection<ClassChangeInfo> classChangeInfos;

    public ModelChangeInfo(ModelInfo currentItemInfo, ModelInfo newItemInfo) {
        super(currentItemInfo, newItemInfo);
    }

    @Override
    protected Collection<ValidationInfo> localValidate() {
        return localValidate(this, ModelValidatorsRegistry.MODEL_VALIDATORS);
    }

    @Override
    public Collection<ClassChangeInfo> getSubItems() {
        if (classChangeInfos == null) {
            // A missing model contributes null, which createSubItems treats as no classes, so
            // every class of the other model becomes ADDED or REMOVED.
            classChangeInfos = createSubItems(getCurrentItemInfo() != null ? getCurrentItemInfo().getClasses() : null,
                    getNewItemInfo() != null ? getNewItemInfo().getClasses() : null);
        }
        return classChangeInfos;
    }

    @Override
    public ClassChangeInfo createSubChangeInfo(ClassInfo item1, ClassInfo item2) {
        // EnumChangeInfo is used only when both sides are enums; an added or removed enum, where
        // one side is null, or a class paired with an enum gets a plain ClassChangeInfo, because
        // instanceof is false for null.
        if (item1 instanceof EnumInfo && item2 instanceof EnumInfo) {
            return new EnumChangeInfo((EnumInfo)item1, (EnumInfo)item2);
        } else {
            return new ClassChangeInfo(item1,item2);
        }
    }

    @Override
    protected Map<String, ClassInfo> toMapByNameInternal(
            @NotNull Collection<ClassInfo> collectionToMap,
            @Nullable Collection<ClassInfo> anotherCollection) {
        // Each side is keyed with the other side's name counts in view, so both sides pick the
        // same key. Example: current holds User in packages a and b, and new holds only a.User;
        // current keys them a.User and b.User, and new, seeing two Users on the other side, also
        // keys its single one as a.User, giving the pairs a.User compared and b.User removed.
        Map<String, ClassInfo> result = new HashMap<String, ClassInfo>(collectionToMap.size());
        Map<String, List<ClassInfo>> toMapGroupedByNames =
                collectionToMap.stream().collect(Collectors.groupingBy(AbstractInfo::getName));
        Map<String, List<ClassInfo>> anotherGroupedByNames = anotherCollection == null ?
                Collections.<String, List<ClassInfo>>emptyMap()
                : anotherCollection.stream().collect(Collectors.groupingBy(AbstractInfo::getName));
        for (Map.Entry<String, List<ClassInfo>> entry : toMapGroupedByNames.entrySet()) {
            List<ClassInfo> classInfos = entry.getValue();
            List<ClassInfo> classInfosFromAnotherCollection = anotherGroupedByNames.get(entry.getKey());
            // A simple name is kept only when it is unique on this side and appears at most once
            // on the other side.
            if (classInfos.size() == 1 && (classInfosFromAnotherCollection == null || classInfosFromAnotherCollection.size() <= 1)) {
                result.put(entry.getKey(), classInfos.get(0));
            } else {
                // ambiguous simple names are keyed by the qualified name
                for (ClassInfo classInfo: classInfos) {
                    result.put(String.format("%s.%s", classInfo.getPackageName(), classInfo.getName()), classInfo);
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // The count is the number of class pairs from getSubItems, whatever their status.
        return String.format("ModelChangeInfo{%s changed classes}", getSubItems().size());
    }
}
