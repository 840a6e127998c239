/*
 * Driver of the Checkway, printing through the terminal's agent.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class CheckwayDriver extends PrinterDriver {

    @Override
    public String getFriendlyModel() {
        return "Checkway";
    }
}
