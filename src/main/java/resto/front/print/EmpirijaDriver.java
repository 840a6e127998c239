/*
 * Driver of the Empirija fiscal register, served by the terminal's agent.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class EmpirijaDriver extends ChequePrinterDriver {

    /** Characters per line of the register's cheque tape. */
    private static final int PAPER_WIDTH = 42;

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
        return "Empirija fiscal register";
    }
}
