/*
 * Prints a Plastek card operation report onto a cheque: the base class prints its part first, then
 * each report row becomes a block of lines, and a count of operations closes the body.
 */
package resto.front.card_processing.plastek;

import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.front.card_processing.ChequePrintHelper;

@DataClass
public class PlastekCardReportResult extends PlastekReportTaskResult {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<PlastekCardReportItem> report;

    protected PlastekCardReportResult() {
    }

    @org.jetbrains.annotations.NotNull
    public List<PlastekCardReportItem> getReport() {
        return report;
    }

    @Override
    public void printBody(ChequePrintHelper helper) {
        super.printBody(helper);

        // Reads report directly, so it must be filled before printing; rows print in list order.
        for (PlastekCardReportItem row : this.report) {
            String opTime = PlastekDriver.convertHostDate(row.getOperationTime());
            String opName = PlastekDriver.getOperationName(row.getOperationType());

            // Operation time and name share one line, spread across font-2 width by alignWidth.
            helper.println(helper.alignWidth(opTime, opName, helper.getFont2Width()));

            helper.println(row.getLocationName());

            helper.println(row.getTerminalId() + " " + row.getLogin() + " " + row.getTransactionId());

            // The sum line appears only for operation types PlastekDriver treats as sum
            // operations; the balance prints for every row.
            if (PlastekDriver.isOperationSum(row.getOperationType())) {
                helper.println("СУММА:  " + ChequePrintHelper.formatSum(row.getSum()));
            }

            helper.println("БАЛАНС: " + ChequePrintHelper.formatSum(row.getBalance()));

            // A blank line separates one operation's block from the next.
            helper.println();
        }

        // The total is the number of rows, so three items print a count of 3, wrapped in the <f1>
        // and <f2> tags.
        helper.println("<f1>ИТОГО ОПЕРАЦИЙ: " + this.report.size() + "<f2>");
    }
}
