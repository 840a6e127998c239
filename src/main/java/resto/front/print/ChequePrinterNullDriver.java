/*
 * Driver of a cash register that is not connected: no agent serves it and it cannot print.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class ChequePrinterNullDriver extends ChequePrinterDriver {

    private static final int PAPER_WIDTH = 40;

    @Override
    public boolean isAgentDriver() {
        return false;
    }

    @Override
    public boolean canPrint() {
        return false;
    }

    @Override
    public int getDefaultPaperWidth() {
        return PAPER_WIDTH;
    }

    @Override
    public String getFriendlyModel() {
        return "No cash register";
    }
}
