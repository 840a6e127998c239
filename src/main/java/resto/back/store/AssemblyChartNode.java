/*
 * Holds an assembly chart together with child nodes for the charts of its sources.
 * getChartsRecursive flattens the tree breadth-first into a list in which each chart appears once
 * by id.
 */
package resto.back.store;

import com.google.common.base.MoreObjects;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

/*
* Узел с ТК на себя и на все источники в данной ТК
*/
@DataClass
public class AssemblyChartNode {
    @NotNull
    private final AssemblyChart chart;

    @javax.validation.constraints.NotNull
    @NotNull
    private final List<AssemblyChartNode> nodes = new ArrayList<>();

    /**
     * For construction by frameworks; chart stays null, so getChart and getChartsRecursive need a
     * node built with the other constructor.
     */
    @ConstructorWithoutArgs
    protected AssemblyChartNode() {
        chart = null;
    }

    public AssemblyChartNode(@NotNull AssemblyChart chart) {
        this.chart = chart;
    }

    @NotNull
    public AssemblyChart getChart() {
        return chart;
    }

    @NotNull
    public List<AssemblyChartNode> getNodes() {
        return nodes;
    }

    /*
     * Получить рекурсивно все ТК, включая этот узел (ТК для которых строится узел)
     */
    @NotNull
    public List<AssemblyChart> getChartsRecursive() {
        List<AssemblyChart> result = new ArrayList<>();
        Set<Guid> chartIds = new HashSet<>();

        Queue<AssemblyChartNode> queue = new ArrayDeque<>();
        queue.add(this);

        /* Обход в ширину */
        while (!queue.isEmpty()) {
            AssemblyChartNode vertex = queue.poll();

            // если набор id не содержит id-шник ТК из текущей вершины, то ее надо обработать,
            // в противном случае - уже обрабатывали
            if (chartIds.add(vertex.getChart().getId())) {
                result.add(vertex.getChart());
                queue.addAll(vertex.getNodes());
            }
        }

        return result;
    }

    @Override
    public String toString() {
        // Prints only the number of child nodes, not the subtree itself.
        return MoreObjects.toStringHelper(this)
                .add("chart", chart)
                .add("nodes", nodes.size())
                .toString();
    }
}
