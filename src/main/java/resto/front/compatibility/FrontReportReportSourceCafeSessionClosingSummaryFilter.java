/*
 * Handles FrontReport data that has nothing to upgrade and is never rewritten on downgrade.
 * Instead, downgrade rejects any report whose reportSource is CAFE_SESSION_CLOSING_SUMMARY_REPORT
 * by throwing UnsupportedDataClassException, and lets every other report through unchanged.
 */
package resto.front.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;
import resto.replication.conversion.UnsupportedDataClassException;

public class FrontReportReportSourceCafeSessionClosingSummaryFilter implements ModelChangeAdapter {

    /**
     * Only FrontReport is registered for downgrade, while the upgrade set is empty and upgrade
     * returns false regardless.
     */
    private static final Set<String> DOWNGRADABLE_CLASSES = Collections.singleton("FrontReport");

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return DOWNGRADABLE_CLASSES;
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.emptySet();
    }

    @Override
    public boolean upgrade(@NotNull XMLValue frontReportXml) {
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue frontReportXml) throws UnsupportedDataClassException {
        // A null result, such as a report with no reportSource property, is treated as supported.
        final XMLValue reportSourceXml = frontReportXml.tryGetProperty("reportSource");
        if (reportSourceXml != null && "CAFE_SESSION_CLOSING_SUMMARY_REPORT".equals(reportSourceXml.getStringValue())) {
            // The report id fills the %s placeholder, so the failure message names the offending
            // report.
            throw new UnsupportedDataClassException(this,
                    "FrontReport[%s] via path 'reportSource' refers to CAFE_SESSION_CLOSING_SUMMARY_REPORT ReportSource enum value. " +
                            "This value is not supported in downgraded version",
                    frontReportXml.getId());
        }
        // False signals that the XML was not modified, so a supported report passes through as it
        // is.
        return false;
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "FrontReportReportSourceCafeSessionClosingSummaryFilter";
    }
}
