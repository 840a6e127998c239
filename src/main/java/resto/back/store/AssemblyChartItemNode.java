/*
 * A node in a tree of assembly chart items: it holds a product, the chart items attached to that
 * product, a link to its parent and a list of child nodes. The class only stores these links and
 * does not keep parent and child in sync, so code that adds a child to nodes must also give it
 * this node as parent, as the constructors taking a parent allow.
 */
package resto.back.store;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.Guid;

/*
 * Узел дерева позиций ТК
 */
@DataClass
public class AssemblyChartItemNode extends Entity {

    private Product nodeProduct = null;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<AssemblyChartItem> nodeItems = new ArrayList<>();
    @DefaultNull
    private AssemblyChartItemNode parentNode = null;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<AssemblyChartItemNode> nodes = new ArrayList<>();
    /**
     * Gives the node a freshly generated id.
     */
    protected AssemblyChartItemNode() {
        super(Guid.next());
    }

    public AssemblyChartItemNode(AssemblyChartItemNode parentNode, Product nodeProduct) {
        this();
        this.parentNode = parentNode;
        this.nodeProduct = nodeProduct;
    }

    /**
     * Calls the base no-argument constructor instead of this(), so the id is whatever Entity
     * assigns by default; the given list is kept as is, so later additions through getNodeItems
     * also appear in the caller's list.
     */
    public AssemblyChartItemNode(AssemblyChartItemNode parentNode, Product nodeProduct, @org.jetbrains.annotations.NotNull ArrayList<AssemblyChartItem> nodeItems) {
        super();
        this.parentNode = parentNode;
        this.nodeProduct = nodeProduct;
        this.nodeItems = nodeItems;
    }

    public Product getNodeProduct() {
        return nodeProduct;
    }

    public void setNodeProduct(Product nodeProduct) {
        this.nodeProduct = nodeProduct;
    }

    @org.jetbrains.annotations.NotNull
    public List<AssemblyChartItem> getNodeItems() {
        // Returns the live list; callers such as the tree builder add items to it directly.
        return nodeItems;
    }

    public void setNodeItems(@org.jetbrains.annotations.NotNull List<AssemblyChartItem> nodeItems) {
        this.nodeItems = nodeItems;
    }

    public AssemblyChartItemNode getParentNode() {
        return parentNode;
    }

    public void setParentNode(AssemblyChartItemNode parentNode) {
        this.parentNode = parentNode;
    }

    @org.jetbrains.annotations.NotNull
    public List<AssemblyChartItemNode> getNodes() {
        return nodes;
    }

    public void setNodes(@org.jetbrains.annotations.NotNull List<AssemblyChartItemNode> nodes) {
        this.nodes = nodes;
    }
}
