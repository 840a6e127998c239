/*
 * Maps a cash-flow category to text by climbing its parent chain to the root. With no level set,
 * it returns the root's localized type name followed by every category name from the root down to
 * the given one, all separated by slashes. With a level set, it returns only the name found at
 * that depth.
 */
package resto.back.reports.olap.custom.functions;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.CashFlowCategory;
import resto.localization.LocalizationUtil;

public class CashFlowCategoryHierarchyFunction implements Function<CashFlowCategory, String> {
    private Integer level;

    public CashFlowCategoryHierarchyFunction() {
    }

    public CashFlowCategoryHierarchyFunction(Integer level) {
        this.level = level;
    }

    @Override
    public @Nullable String apply(@Nullable CashFlowCategory category) {
        List<CashFlowCategory> path = Lists.newLinkedList();

        // Go through to root category and put each category to the head
        while (category != null) {
            // Inserting at the head reverses the upward walk, so index 0 ends up as the root; the
            // linked list keeps head insertion cheap.
            path.add(0, category);
            category = category.getParentCategory();
        }

        if (level == null) {
            return path.isEmpty() ? null : LocalizationUtil.getEnumName(path.get(0).getType()) + "/" + Joiner.on('/').join(
                    Iterables.transform(path, CashFlowCategory.FUNCTION_NAME)
            );
        } else {
            // Level 0 is the root. A level at or beyond the chain depth gives null, e.g. level 2
            // on a root→child chain of size 2.
            return level < path.size() ? path.get(level).getName() : null;
        }
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }
}
