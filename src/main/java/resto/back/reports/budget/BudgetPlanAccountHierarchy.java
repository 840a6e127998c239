/*
 * The hierarchy of budget articles for the client: every node with the list of its child nodes.
 * Group articles follow the profit and loss hierarchy; account articles sit under the group of
 * their account's type.
 */
package resto.back.reports.budget;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

@DataClass
public class BudgetPlanAccountHierarchy {

    /**
     * Узел и его дочерние узлы.
     */
    @NotNull
    private Map<BudgetPlanAccountHierarchyNode, List<BudgetPlanAccountHierarchyNode>> result = new LinkedHashMap<>();

    public BudgetPlanAccountHierarchy() {
    }

    /**
     * Adds the node under the parent (a root when the parent is null).
     */
    public void addNode(@NotNull BudgetPlanAccountHierarchyNode node, @Nullable BudgetPlanAccountHierarchyNode parent) {
        result.computeIfAbsent(node, n -> new ArrayList<>());
        if (parent != null) {
            result.computeIfAbsent(parent, n -> new ArrayList<>()).add(node);
        }
    }

    @NotNull
    public Map<BudgetPlanAccountHierarchyNode, List<BudgetPlanAccountHierarchyNode>> getResult() {
        return result;
    }

    @NotNull
    public List<BudgetPlanAccountHierarchyNode> getChildren(@NotNull BudgetPlanAccountHierarchyNode node) {
        List<BudgetPlanAccountHierarchyNode> children = result.get(node);
        return children != null ? children : new ArrayList<>();
    }
}
