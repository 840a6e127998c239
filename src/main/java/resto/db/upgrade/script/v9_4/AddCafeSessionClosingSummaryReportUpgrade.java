/*
 * Creates a front report template for the cafe session closing summary, at most once. The script
 * returns early when a FrontReport with the fixed id already exists, or when any FrontReport
 * already has the same reportSource, so the report is never added twice. Otherwise it builds a new
 * entity with timestamps, a localized name and category, report settings and an id-derived
 * revisionPart, then saves it.
 */
package resto.db.upgrade.script.v9_4;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.LocalRevisionHelper;

public class AddCafeSessionClosingSummaryReportUpgrade extends UpgradeScript {
    private static final String RESOURCE_ID = "REPORTSOURCE_NAME_CAFE_SESSION_CLOSING_SUMMARY_REPORT";
    private static final String REPORT_SOURCE = "CAFE_SESSION_CLOSING_SUMMARY_REPORT";
    /**
     * Derived from RESOURCE_ID with Guid.named, so the early id check looks for the same id on
     * every run.
     */
    private static final Guid REPORT_ID = Guid.named(RESOURCE_ID);

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        //noinspection ConstantConditions
        if (dao.tryLoad("FrontReport", REPORT_ID) != null)
            return;

        // Skip if a report with the same source already exists under another id
        if (dao.loadAll("FrontReport")
                .stream()
                .anyMatch(report -> REPORT_SOURCE.equals(
                        report.getProperty("reportSource").getText())))
            return;

        // One Date instance is used for both modified and created, so the two timestamps are
        // equal.
        Date creationDate = new Date();
        XMLEntity reportTemplate = XMLEntity.newEntity("FrontReport", REPORT_ID);
        reportTemplate.createProperty("modified").setDateValue(creationDate);
        reportTemplate.createProperty("created").setDateValue(creationDate);

        //noinspection ConstantConditions
        reportTemplate.createOrUpdateLocalizableProperty("name",
                LocalizationUtil.getMessage(RESOURCE_ID), RESOURCE_ID);
        //noinspection ConstantConditions
        reportTemplate.createOrUpdateLocalizableProperty("categoryName",
                LocalizationUtil.getMessage(RestoServerResources.REPORT_CATEGORY_CASH_REGISTER),
                RestoServerResources.REPORT_CATEGORY_CASH_REGISTER.getResId());

        // The new report is not printed when a cafe session closes; type, source and requirements
        // are stored as plain strings.
        reportTemplate.createProperty("printOnCafeSessionClose").setBooleanValue(false);
        reportTemplate.createProperty("reportType").setStringValue("REGULAR");
        reportTemplate.createProperty("reportSource").setStringValue(REPORT_SOURCE);
        reportTemplate.createProperty("reportRequirements").setStringValue("REQUIRES_EVENTS");
        // The same derivation as the revisionPart upgrade: the id's hashCode trimmed with argument
        // 1.
        int revisionPart = LocalRevisionHelper.trimRevisionPart(reportTemplate.getId().hashCode(), 1);
        reportTemplate.createProperty("revisionPart").setIntValue(revisionPart);
        reportTemplate.createProperty("engineVersion").setIntValue(1);

        // save is used rather than update because the entity is new; the early returns ensure no
        // entity with this id or source exists.
        getXmlDao().save(reportTemplate);
    }

    @Override
    @NotNull
    public String getId() {
        return "AddCafeSessionClosingSummaryReportUpgrade";
    }
}
