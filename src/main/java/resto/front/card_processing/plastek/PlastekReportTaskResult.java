/*
 * Answer of the Plastek host to a report request; printBody prints the report on a slip, starting
 * with the report's period.
 */
package resto.front.card_processing.plastek;

import resto.db.DataClass;
import resto.front.card_processing.ChequePrintHelper;

@DataClass
public class PlastekReportTaskResult extends PlastekTaskResult {

    private String dateFrom;
    private String dateTo;

    public void printBody(ChequePrintHelper printHelper) {
        printHelper.println(printHelper.alignWidth("С", PlastekDriver.convertHostDate(dateFrom), printHelper.getFont2Width()));
        printHelper.println(printHelper.alignWidth("ПО", PlastekDriver.convertHostDate(dateTo), printHelper.getFont2Width()));
    }
}
