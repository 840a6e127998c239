/*
 * Writes hierarchy nodes into a tree report. Entry i of the data list holds the values of data
 * column i by node. A node is shown when it, or a node below it, has a value in some column, or
 * when it has been added as necessary; its ancestors are shown with it. Each node's value is its
 * own value plus the signed values of its shown children. Rows go depth first, every subtree right
 * after its node, children in the hierarchy's order and roots in the order they were met.
 */
package resto.back.reports;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class TreeReportBuilder {

    @NotNull
    private final List<Map<TreeReportNode, BigDecimal>> data;
    @NotNull
    private final TreeReport report;
    @NotNull
    private final Set<TreeReportNode> necessaryNodes = new LinkedHashSet<>();

    public TreeReportBuilder(@NotNull List<Map<TreeReportNode, BigDecimal>> data, @NotNull TreeReport report) {
        this.data = data;
        this.report = report;
    }

    /**
     * Узел выводится в отчет, даже если по нему нет данных.
     */
    public void addNeccessaryNode(@NotNull TreeReportNode node) {
        necessaryNodes.add(node);
    }

    public void build() {
        Set<TreeReportNode> shownNodes = new LinkedHashSet<>();
        List<TreeReportNode> roots = new ArrayList<>();
        addWithAncestors(necessaryNodes, shownNodes, roots);
        for (Map<TreeReportNode, BigDecimal> columnData : data) {
            addWithAncestors(columnData.keySet(), shownNodes, roots);
        }
        int rootIndex = 0;
        for (TreeReportNode root : roots) {
            addRows(root, shownNodes, rootIndex++);
        }
    }

    private static void addWithAncestors(Collection<TreeReportNode> nodes, Set<TreeReportNode> shownNodes, List<TreeReportNode> roots) {
        for (TreeReportNode node : nodes) {
            for (TreeReportNode current = node; current != null && shownNodes.add(current); current = current.getParent()) {
                if (current.getParent() == null) {
                    roots.add(current);
                }
            }
        }
    }

    private void addRows(TreeReportNode node, Set<TreeReportNode> shownNodes, int index) {
        List<TreeReportNode> shownChildren = new ArrayList<>();
        for (TreeReportNode child : node.getChildren()) {
            if (shownNodes.contains(child)) {
                shownChildren.add(child);
            }
        }

        ReportRow row = report.addRow(new ReportRow(node.getLevel(), index,
                shownChildren.isEmpty() ? ReportRowType.LEAF : ReportRowType.GROUP_ROOT));
        report.set(row, report.getIdColumn(), node.getId());
        report.set(row, report.getNameColumn(), node.getName().getValue());
        List<ReportColumn> dataColumns = report.getDataColumns();
        for (int i = 0; i < data.size() && i < dataColumns.size(); i++) {
            report.set(row, dataColumns.get(i), getValue(node, data.get(i), shownNodes));
        }

        int childIndex = 0;
        for (TreeReportNode child : shownChildren) {
            addRows(child, shownNodes, childIndex++);
        }
    }

    @NotNull
    private static BigDecimal getValue(TreeReportNode node, Map<TreeReportNode, BigDecimal> columnData, Set<TreeReportNode> shownNodes) {
        BigDecimal own = columnData.get(node);
        BigDecimal result = own != null ? own : BigDecimal.ZERO;
        for (TreeReportNode child : node.getChildren()) {
            if (shownNodes.contains(child)) {
                BigDecimal childValue = getValue(child, columnData, shownNodes);
                result = child.isNegative() ? result.subtract(childValue) : result.add(childValue);
            }
        }
        return result;
    }
}
