/*
 * A row written off through the assembly chart of its product; the corrected ingredients, when
 * set, replace the chart's for this row.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface AssemblyWriteoffItem extends ProductSizeDocumentItem {

    @Nullable
    Map<Product, BigDecimal> getCorrectedAssemblyChartItems();

    void setCorrectedAssemblyChartItems(@Nullable Map<Product, BigDecimal> correctedAssemblyChartItems);
}
