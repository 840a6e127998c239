/*
 * Holds the per-operation-type totals of a Plastek summary report and prints them after the
 * superclass header. Each type gets a font 1 line with its label and count, plus an aligned sum
 * line for codes that carry an amount.
 */
package resto.front.card_processing.plastek;

import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.front.card_processing.ChequePrintHelper;

@DataClass
public class PlastekSummaryReportResult extends PlastekReportTaskResult {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<PlastekSummaryReportItem> report;

    protected PlastekSummaryReportResult() { }

    @org.jetbrains.annotations.NotNull
    public List<PlastekSummaryReportItem> getReport() {
        return report;
    }

    @Override public void printBody(ChequePrintHelper printHelper) {
        super.printBody(printHelper);

        printHelper.printTitle("ПОДАРОЧНАЯ КАРТА");
        printHelper.println();
        // Each entry is one operation type; unknown codes print as КОД with their number through
        // getOperationName.
        for (PlastekSummaryReportItem item : report) {
            printHelper.println("<f1>"+
                    printHelper.alignWidth(
                            PlastekDriver.getOperationName(item.getOperationType()),
                            Integer.toString(item.getCount()),
                            printHelper.getFont1Width())+
                    "<f2>");
            // Codes without an amount, such as 5 or 23, print only the count line and the blank
            // separator.
            if (PlastekDriver.isOperationSum(item.getOperationType())) {
                printHelper.println("<f1>"+
                        printHelper.alignWidth(
                                "СУММА",
                                ChequePrintHelper.formatSum(item.getSum()),
                                printHelper.getFont1Width())+
                        "<f2>");
            }

            printHelper.println();
        }
    }
}
