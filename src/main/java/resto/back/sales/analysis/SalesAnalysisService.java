/*
 * Builds sales-analysis reports for remote callers. It takes a date range, an optional
 * XYZ-analysis interval and optional store, group and category filters, and passes them to a new
 * SalesAnalysisBuilder. The isFoodcostReport flag is passed to that builder's build call. Each
 * call uses a fresh builder, so no state is kept between requests. buildReports runs the same
 * pipeline twice, once for a research period and once for a base period, so the two results can be
 * compared.
 */
package resto.back.sales.analysis;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.Arg;
import resto.caller.Op;
import resto.db.Guid;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;

@RemoteService(name = "salesAnalysis")
public class SalesAnalysisService {

    /**
     * A single report for one period; the nullable filters and interval reach the builder exactly
     * as received.
     */
    @Op
    @NotTransacted
    public static SalesAnalysisReport build(@Arg("dateFrom") @NotNull Date dateFrom,
                                            @Arg("dateTo") @NotNull Date dateTo,
                                            @Arg("xyzAnalysisInterval") @Nullable XyzAnalysisInterval xyzAnalysisInterval,
                                            @Arg("storeFilter") @Nullable Set<Guid> storeFilter,
                                            @Arg("groupFilter") @Nullable Set<Guid> groupFilter,
                                            @Arg("categoryFilter") @Nullable Set<Guid> categoryFilter,
                                            @Arg("isFoodcostReport") boolean isFoodcostReport) {
        return new SalesAnalysisBuilder(dateFrom, dateTo, xyzAnalysisInterval, storeFilter, groupFilter, categoryFilter).build(isFoodcostReport);
    }

    @Op
    @NotTransacted
    public static List<SalesAnalysisReport> buildReports(@Arg("dateFrom") @NotNull Date dateFrom,
                                            @Arg("dateTo") @NotNull Date dateTo,
                                            @Arg("baseDateFrom") @NotNull Date baseDateFrom,
                                            @Arg("baseDateTo") @NotNull Date baseDateTo,
                                            @Arg("xyzAnalysisInterval") @Nullable XyzAnalysisInterval xyzAnalysisInterval,
                                            @Arg("storeFilter") @Nullable Set<Guid> storeFilter,
                                            @Arg("groupFilter") @Nullable Set<Guid> groupFilter,
                                            @Arg("categoryFilter") @Nullable Set<Guid> categoryFilter,
                                            @Arg("isFoodcostReport") boolean isFoodcostReport) {
        // Both builders get identical filters, interval and foodcost flag, so the two reports
        // differ only in their date range.
        List<SalesAnalysisReport> result = new ArrayList<>();
        SalesAnalysisReport baseReport = new SalesAnalysisBuilder(baseDateFrom, baseDateTo, xyzAnalysisInterval, storeFilter, groupFilter, categoryFilter).build(isFoodcostReport);
        // The base report is built first, but the research report is added first. Callers reading
        // by index get research at 0 and base at 1.
        SalesAnalysisReport researchReport = new SalesAnalysisBuilder(dateFrom, dateTo, xyzAnalysisInterval, storeFilter, groupFilter, categoryFilter).build(isFoodcostReport);
        result.add(researchReport);
        result.add(baseReport);
        return result;
    }
}
