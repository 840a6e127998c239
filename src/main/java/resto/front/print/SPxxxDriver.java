/*
 * Driver of the Star SP series, printing through the terminal's agent.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class SPxxxDriver extends PrinterDriver {

    @Override
    public String getFriendlyModel() {
        return "Star SP series";
    }
}
