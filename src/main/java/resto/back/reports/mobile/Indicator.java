/*
 * An indicator of the mobile reports: a named value whose report is built for a given date.
 */
package resto.back.reports.mobile;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.Report;

/**
 * Показатель.
 */
public interface Indicator {

    @NotNull
    String getName();

    /**
     * Отчет по показателю за период, определяемый датой.
     */
    @NotNull
    Report getValues(Date baseDate);
}
