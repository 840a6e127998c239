/*
 * Result of saving an assembly chart, returned to the client: the status and, for a refusal, the
 * product whose chart closed the reference.
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class AssemblyChartSaveResult {

    public static final AssemblyChartSaveResult OK = new AssemblyChartSaveResult(AssemblyChartSaveStatus.OK, null);

    @NotNull
    private AssemblyChartSaveStatus status;
    @Nullable
    private Product product;

    @ConstructorWithoutArgs
    protected AssemblyChartSaveResult() {
        status = AssemblyChartSaveStatus.OK;
    }

    public AssemblyChartSaveResult(@NotNull AssemblyChartSaveStatus status, @Nullable Product product) {
        this.status = status;
        this.product = product;
    }

    @NotNull
    public AssemblyChartSaveStatus getStatus() {
        return status;
    }

    @Nullable
    public Product getProduct() {
        return product;
    }
}
