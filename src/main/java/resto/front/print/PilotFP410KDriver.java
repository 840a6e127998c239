/*
 * Driver of the Pilot FP410K fiscal register, served by the terminal's agent.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class PilotFP410KDriver extends ChequePrinterDriver {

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
        return "Pilot FP410K fiscal register";
    }
}
