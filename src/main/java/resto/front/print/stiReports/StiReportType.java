/*
 * Report printed from a designed report template: the delivery invoice or the courier route list.
 */
package resto.front.print.stiReports;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum StiReportType {
    DELIVERY_INVOICE,
    COURIER_ROUTE_LIST
}
