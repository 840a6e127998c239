/*
 * RPC service "stiReportsService": a report template is saved with its creation and change info,
 * found by its report type and deleted.
 */
package resto.front.print.stiReports;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.db.ByValue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.server;

/**
 * Round-trips one DELIVERY_INVOICE template through the service. It is saved by value, fetched by
 * report type, deleted, and fetched again by the same type.
 */
class StiReportServiceTest {

    @Test
    void savesFindsAndDeletesTemplate() {
        server();
        // The lookup argument is written by hand as raw XML and reused for both lookups.
        final String type = "<reportType>" + StiReportType.DELIVERY_INVOICE + "</reportType>";
        final StiReportTemplate template = new StiReportTemplate(StiReportType.DELIVERY_INVOICE, "<report/>");
        call("stiReportsService", "saveOrUpdateTemplate",
                arg("template", new TypeToken<ByValue<StiReportTemplate>>() {}.getType(), ByValue.wrap(template)));
        final StiReportTemplate found = call(StiReportTemplate.class, "stiReportsService", "tryGetStiReportTemplate", type);
        assertEquals(template.getId(), found.getId());
        assertEquals("<report/>", found.getTemplate());
        // The fetched copy carries creation info after the save.
        assertNotNull(found.getCreatedInfo());

        call("stiReportsService", "deleteTemplate", arg("template", StiReportTemplate.class, found));
        // When no template of the type is found, tryGetStiReportTemplate answers null rather than
        // failing.
        assertNull(call(StiReportTemplate.class, "stiReportsService", "tryGetStiReportTemplate", type));
    }
}
