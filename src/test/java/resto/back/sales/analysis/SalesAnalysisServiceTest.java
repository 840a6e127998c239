/*
 * The "salesAnalysis" RPC service: reports over sales (OLAP) and foodcost data split into weekly XYZ intervals,
 * the research and base reports of buildReports in that order, and the refusal of a range too short to split.
 */
package resto.back.sales.analysis;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import resto.DisplayableException;
import resto.back.BackRpc;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SalesAnalysisServiceTest {

    @Test
    void buildsWeeklyReports() {
        BackRpc.fixture();
        final Date from = date(LocalDate.now().minusWeeks(3));
        final Date to = date(LocalDate.now());
        for (boolean foodcost : new boolean[]{false, true}) {
            final SalesAnalysisReport report = BackRpc.call(SalesAnalysisService.class, "build", from, to,
                    XyzAnalysisInterval.WEEK, null, null, null, foodcost);
            assertTrue(report.getXyzIntervals().size() >= 3, report.getXyzIntervals().toString());
            assertTrue(report.getRecords().isEmpty());
        }

        final List<SalesAnalysisReport> reports = BackRpc.call(SalesAnalysisService.class, "buildReports", from, to,
                date(LocalDate.now().minusWeeks(10)), date(LocalDate.now().minusWeeks(6)), XyzAnalysisInterval.WEEK,
                null, null, null, false);
        assertEquals(2, reports.size());
        assertTrue(reports.get(0).getXyzIntervals().iterator().next().getDateFromStrict().after(
                reports.get(1).getXyzIntervals().iterator().next().getDateFromStrict()));
    }

    @Test
    void refusesRangeShorterThanTwoIntervals() {
        BackRpc.fixture();
        final DisplayableException error = assertThrows(DisplayableException.class, () -> BackRpc.call(
                SalesAnalysisService.class, "build", date(LocalDate.now().minusDays(2)), date(LocalDate.now()),
                XyzAnalysisInterval.MONTH, null, null, null, false));
        assertEquals(LocalizationUtil.getMessage(RestoServerErrors.XyzAnalysisIntervalTooLarge), error.getMessage());
    }

    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
