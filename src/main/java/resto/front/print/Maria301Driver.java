/*
 * Driver of the MARIA-301 fiscal register, served by the terminal's agent.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class Maria301Driver extends ChequePrinterDriver {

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
        return "MARIA-301 fiscal register";
    }
}
