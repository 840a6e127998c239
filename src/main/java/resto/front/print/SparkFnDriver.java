/*
 * Driver of the Spark fiscal register with fiscal storage, served by the terminal's agent.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class SparkFnDriver extends ChequePrinterDriver {

    /** Characters per line of the register's cheque tape. */
    private static final int PAPER_WIDTH = 40;

    @Override
    public boolean canPrint() {
        return true;
    }

    @Override
    public int getDefaultPaperWidth() {
        return PAPER_WIDTH;
    }

    @Override
    public String getFriendlyModel() {
        return "Spark fiscal register with fiscal storage";
    }
}
