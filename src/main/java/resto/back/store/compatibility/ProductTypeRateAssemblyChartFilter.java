/*
 * Keeps assembly charts whose product has type RATE out of replication, so a chart travels only
 * when its product is of another type.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.AssemblyChart;
import resto.back.store.ProductType;
import resto.replication.processor.AbstractDataProcessor;

public class ProductTypeRateAssemblyChartFilter extends AbstractDataProcessor<AssemblyChart> {
    protected ProductTypeRateAssemblyChartFilter() {
        super(AssemblyChart.class);
    }

    @Override
    public boolean isReplicatable(@NotNull AssemblyChart chart) {
        return chart.getProduct().getType() != ProductType.RATE;
    }

    @Override
    public String getChangeId() {
        return "ProductTypeRateAssemblyChartFilter";
    }
}
