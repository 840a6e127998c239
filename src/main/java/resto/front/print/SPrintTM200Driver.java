/*
 * Driver of the SPrint TM-200, printing through the terminal's agent.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class SPrintTM200Driver extends PrinterDriver {

    @Override
    public String getFriendlyModel() {
        return "SPrint TM-200";
    }
}
