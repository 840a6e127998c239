/*
 * Describes a component line of a StationChartExtended. Besides the base in, middle and out
 * amounts, it keeps a separate full in, middle and out amount for each. It holds two chart
 * references: the one given to the constructor, returned by getRegularChart, and the owning chart
 * set through setChart, returned by getChart.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class StationChartItemExtended extends
        AbstractProductChartItem<StationChartExtended, StationChartItemExtended> {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private StationChartExtended assemblyChartExtended;

    /**
     * The chart passed to the constructor; getChart does not return it.
     */
    private StationChartExtended chart;

    /**
     * Расход (записанный) компонента, но без учёта потерь.
     */
    @org.jetbrains.annotations.NotNull
    private BigDecimal amountInFull;
    /**
     * Расход (восстановленный) компонента
     */
    @org.jetbrains.annotations.NotNull
    private BigDecimal amountMiddleFull;
    /**
     * Расход (восстановленный) компонента
     */
    @org.jetbrains.annotations.NotNull
    private BigDecimal amountOutFull;

    /**
     * No-argument constructor that leaves every reference null for the data layer to fill in.
     */
    protected StationChartItemExtended() {
        assemblyChartExtended = null;
        chart = null;

        amountInFull = null;
        amountMiddleFull = null;
        amountOutFull = null;
    }

    /**
     * Конструктор
     *
     * @param product         номенклатурная позиция компонента
     * @param amountIn        расход компонента
     * @param amountMiddle    расход компонента
     * @param amountOut       расход компонента
     * @param amountInFull    расход компонента
     * @param amountMiddleFull расход компонента
     * @param amountOutFull   расход компонента
     * @param sortWeight      порядок сортировки
     */
    public StationChartItemExtended(
            @Nullable StationChartExtended chart,
            Product product,
            BigDecimal amountIn,
            BigDecimal amountMiddle,
            BigDecimal amountOut,
            @org.jetbrains.annotations.NotNull BigDecimal amountInFull,
            @org.jetbrains.annotations.NotNull BigDecimal amountMiddleFull,
            @org.jetbrains.annotations.NotNull BigDecimal amountOutFull,
            double sortWeight
    ) {
        // The parent constructor takes out before in, so the arguments are reordered here just as
        // in StationChartItem.
        super(
                Guid.next(),
                sortWeight,
                amountOut,
                amountIn,
                product,
                amountMiddle
        );

        this.chart = chart;
        // Even when a chart is passed in, the owning chart stays null until setChart is called.
        this.assemblyChartExtended = null;

        this.amountInFull = amountInFull;
        this.amountMiddleFull = amountMiddleFull;
        this.amountOutFull = amountOutFull;
    }

    /**
     * Returns the constructor's chart, which may differ from the owning chart returned by
     * getChart.
     */
    public StationChartExtended getRegularChart() {
        return this.chart;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public StationChartExtended getChart() {
        return assemblyChartExtended;
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public void setChart(@org.jetbrains.annotations.NotNull StationChartExtended assemblyChartExtended) {
        this.assemblyChartExtended = assemblyChartExtended;
    }

    /**
     * Расход (записанный) компонента, но без учёта потерь.
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountInFull() {
        return amountInFull;
    }

    @SuppressWarnings("NullableProblems")
    public void setAmountInFull(@org.jetbrains.annotations.NotNull BigDecimal amountInFull) {
        this.amountInFull = amountInFull;
    }

    /**
     * Расход (восстановленный) компонента.
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountMiddleFull() {
        return amountMiddleFull;
    }

    @SuppressWarnings("NullableProblems")
    public void setAmountMiddleFull(@org.jetbrains.annotations.NotNull BigDecimal amountMiddleFull) {
        this.amountMiddleFull = amountMiddleFull;
    }

    /**
     * Расход (восстановленный) компонента.
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountOutFull() {
        return amountOutFull;
    }

    @SuppressWarnings("NullableProblems")
    public void setAmountOutFull(@org.jetbrains.annotations.NotNull BigDecimal amountOutFull) {
        this.amountOutFull = amountOutFull;
    }
}
