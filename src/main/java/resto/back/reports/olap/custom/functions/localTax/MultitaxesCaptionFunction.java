/*
 * Produces a localized caption for a multi-tax report column, but only when the corporation has at
 * least one local tax configured; otherwise it returns null. The message key is built from the
 * report id of the OLAP report given at construction and the strategy canonical id.
 */
package resto.back.reports.olap.custom.functions.localTax;

import com.google.common.base.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.localTax.LocalTaxSettings;
import resto.back.reports.olap.OlapReports;
import resto.chain.corporation.Corporation;
import resto.db.EntityManager;
import resto.localization.MessageSourceAdapter;

public class MultitaxesCaptionFunction implements Function<String, String> {
    /**
     * The report id goes first and the strategy id second: report "R" with strategy "S" yields the
     * key "R_S_Multitaxes".
     */
    private static final String RESOURCE_FORMAT_STRING = "%s_%s_Multitaxes";
    private @NotNull
    final EntityManager em;
    private @NotNull final MessageSourceAdapter messageAdapter;
    @NotNull
    private final OlapReports olapReport;

    public MultitaxesCaptionFunction(@NotNull EntityManager em, @NotNull MessageSourceAdapter messageAdapter, @NotNull OlapReports olapReport) {
        this.em = em;
        this.messageAdapter = messageAdapter;
        this.olapReport = olapReport;
    }

    @Nullable
    @Override
    public String apply(String strategyCanonicalId) {
        LocalTaxSettings localTaxSettings = em.getSingleton(Corporation.class).getLocalTaxSettings();
        if (!localTaxSettings.getAllNotNullLocalTaxes().isEmpty()) {
            return messageAdapter.getMessage(String.format(RESOURCE_FORMAT_STRING, olapReport.getReportId(), strategyCanonicalId));
        }
        return null;
    }
}
