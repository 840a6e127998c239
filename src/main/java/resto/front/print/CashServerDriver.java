/*
 * Driver of the cash server: the fiscal register is driven by the front's own cash server, not by
 * an agent of the server.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class CashServerDriver extends ChequePrinterDriver {

    private static final int PAPER_WIDTH = 48;

    @Override
    public boolean isAgentDriver() {
        return false;
    }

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
        return "Cash server";
    }
}
