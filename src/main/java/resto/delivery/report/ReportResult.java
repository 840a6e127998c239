/*
 * Holds three decimal figures, avg, target and max, set once by the constructor and printed by
 * toString as one brace-wrapped line.
 */
package resto.delivery.report;

import java.math.BigDecimal;

public class ReportResult {
    BigDecimal avg;
    BigDecimal target;
    BigDecimal max;

    public ReportResult(BigDecimal avg, BigDecimal target, BigDecimal max) {
        this.avg = avg;
        this.target = target;
        this.max = max;
    }

    @Override
    public String toString() {
        return "ReportResult{" +
                "avg=" + avg +
                ", target=" + target +
                ", max=" + max +
                '}';
    }
}
