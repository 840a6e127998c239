/*
 * Defines the CSV export of assembly charts. The charts in effect at the current moment form the
 * exported entities, and each chart's items form the rows. The columns come from the
 * AssemblyChartFormat values, and "assemblyCharts" is passed to the base exporter alongside the
 * localized title and description. The public no-argument constructor pulls its dependencies from
 * RestoServiceLocator, while the protected one takes them directly.
 */
package resto.transfer.csv.nomenclature;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.AssemblyChartTable;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.transfer.csv.export.AbstractExporter;

public class AssemblyChartsExporter extends AbstractExporter<AssemblyChart, AssemblyChartItem, AssemblyChartsExporter> {
    private final AssemblyChartTable assemblyChartTable;

    @SuppressWarnings("unused")
    public AssemblyChartsExporter() {
        this(RestoServiceLocator.get(EntityManager.class), RestoServiceLocator.get(AssemblyChartTable.class));
    }

    protected AssemblyChartsExporter(@NotNull EntityManager entityManager, @NotNull AssemblyChartTable assemblyChartTable) {
        super(AssemblyChart.class,
                Arrays.asList(AssemblyChartFormat.values()),
                LocalizationUtil.getMessage(RestoServerResources.Export_assembly_charts),
                LocalizationUtil.getMessage(RestoServerResources.Export_assembly_charts_description),
                "assemblyCharts",
                entityManager);

        this.assemblyChartTable = assemblyChartTable;
    }

    @Override
    protected Collection<AssemblyChart> getAllEntities() {
        // Runs inside a transaction and asks the table for the charts valid at the current time,
        // keyed in a map, then keeps only the map values. Charts whose product is marked deleted
        // are dropped, so deleted products never reach the export.
        return getEntityManager().callTransacted(() -> assemblyChartTable.getAllByDate(new Date())
                .values()
                .stream()
                .filter(assemblyChart -> !assemblyChart.getProduct().isDeleted())
                .collect(Collectors.toList()));
    }

    @Override
    protected Collection<AssemblyChartItem> getExportableItems(@NotNull AssemblyChart entity) {
        // Each item of a chart becomes one exported row, so a chart with no items contributes no
        // rows.
        return entity.getItems();
    }

    @Override
    protected AssemblyChartsExporter getAssistant() {
        return this;
    }
}
