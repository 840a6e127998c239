/*
 * Totals of one operation type in a summary report of the Plastek host.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class PlastekSummaryReportItem {

    private int operationType;
    private int count;
    private BigDecimal sum;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PlastekSummaryReportItem() {
    }

    public int getOperationType() {
        return operationType;
    }

    public int getCount() {
        return count;
    }

    public BigDecimal getSum() {
        return sum;
    }
}
