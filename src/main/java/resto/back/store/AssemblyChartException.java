/*
 * Thrown when an assembly chart cannot be saved; carries the result to report to the client.
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

public class AssemblyChartException extends RestoException {

    @NotNull
    private final AssemblyChartSaveResult result;

    public AssemblyChartException(@NotNull AssemblyChartSaveResult result) {
        super(String.format("Assembly chart cannot be saved: %s", result.getStatus()));
        this.result = result;
    }

    @NotNull
    public AssemblyChartSaveResult getResult() {
        return result;
    }
}
