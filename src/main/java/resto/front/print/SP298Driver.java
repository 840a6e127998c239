/*
 * Driver of the Star SP298, printing through the terminal's agent.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class SP298Driver extends PrinterDriver {

    @Override
    public String getFriendlyModel() {
        return "Star SP298";
    }
}
