/*
 * What a front report needs to be built: the events of the front, its orders, or the server.
 */
package resto.front.print.reports;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum ReportRequirements {
    REQUIRES_EVENTS,
    REQUIRES_ORDERS,
    REQUIRES_SERVER
}
