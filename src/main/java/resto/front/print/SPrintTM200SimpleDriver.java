/*
 * Driver of the SPrint TM-200 (simple mode), printing through the terminal's agent.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class SPrintTM200SimpleDriver extends PrinterDriver {

    @Override
    public String getFriendlyModel() {
        return "SPrint TM-200 (simple mode)";
    }
}
