/*
 * Describes one component line of a StationChart: the component product, its in, middle and out
 * amounts, and a sort weight. Each item gets a fresh id from Guid.next() and stays linked to its
 * owning chart through getChart and setChart.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class StationChartItem extends
        AbstractProductChartItem<StationChart, StationChartItem> {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private StationChart assemblyChart = null;

    protected StationChartItem() {
    }

    /**
     * Конструктор
     *
     * @param product       номенклатурная позиция компонента
     * @param amountIn      расход компонента
     * @param amountMiddle  расход компонента
     * @param amountOut     расход компонента
     * @param sortWeight    порядок сортировки
     */
    public StationChartItem(
            Product product,
            BigDecimal amountIn,
            BigDecimal amountMiddle,
            BigDecimal amountOut,
            double sortWeight
    ) {
        // The parent constructor takes the amounts in a different order (out, then in, then
        // middle), so the arguments here are reordered to match it.
        super(
                Guid.next(),
                sortWeight,
                amountOut,
                amountIn,
                product,
                amountMiddle
        );
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public StationChart getChart() {
        return assemblyChart;
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public void setChart(@org.jetbrains.annotations.NotNull StationChart assemblyChart) {
        this.assemblyChart = assemblyChart;
    }
}
