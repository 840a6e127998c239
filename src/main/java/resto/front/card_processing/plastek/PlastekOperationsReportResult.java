/*
 * Holds the individual operations returned by a Plastek operations report and prints them as a
 * receipt section after the superclass's common header. Each operation takes a few lines, an
 * amount appears only for codes that carry one, and a total count closes the section.
 */
package resto.front.card_processing.plastek;

import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.front.card_processing.ChequePrintHelper;

@DataClass
public class PlastekOperationsReportResult extends PlastekReportTaskResult {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<PlastekOperationsReportItem> report;

    protected PlastekOperationsReportResult() {    }

    @org.jetbrains.annotations.NotNull
    public List<PlastekOperationsReportItem> getReport() {
        return report;
    }

    @Override public void printBody(ChequePrintHelper printHelper) {
        super.printBody(printHelper);

        printHelper.printTitle("ПОДАРОЧНАЯ КАРТА");
        printHelper.println();
        // An empty list still prints the title and a total of 0. Times are converted from GMT to
        // local time, and the raw host text is printed when parsing fails.
        for (PlastekOperationsReportItem item : report) {
            printHelper.println(printHelper.alignWidth(
                    PlastekDriver.convertHostDate(item.getOperationTime()),
                    PlastekDriver.getOperationName(item.getOperationType()),
                    printHelper.getFont2Width()));

            printHelper.println(item.getCardNumber()+" "+item.getTransactionId());

            if (PlastekDriver.isOperationSum(item.getOperationType())) {
                printHelper.println("СУММА:  "+ChequePrintHelper.formatSum(item.getSum()));
            }
            printHelper.println("БАЛАНС: "+ChequePrintHelper.formatSum(item.getBalance()));
            printHelper.println();
        }
        // The count is printed in font 1, then the tag switches back to font 2 for whatever
        // follows.
        printHelper.println("<f1>ИТОГО ОПЕРАЦИЙ: "+report.size()+"<f2>");
    }
}
