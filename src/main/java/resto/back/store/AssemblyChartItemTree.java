/*
 * Tree of the assembly chart rows that use a product, directly or through other charts, rooted at
 * the node of that product.
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class AssemblyChartItemTree {

    @NotNull
    private final AssemblyChartItemNode root;

    @ConstructorWithoutArgs
    protected AssemblyChartItemTree() {
        root = null;
    }

    public AssemblyChartItemTree(@NotNull AssemblyChartItemNode root) {
        this.root = root;
    }

    @NotNull
    public AssemblyChartItemNode getRoot() {
        return root;
    }
}
