/*
 * Driver of the BP-41 label printer, printing through the terminal's agent.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class BP41PrinterDriver extends PrinterDriver {

    @Override
    public String getFriendlyModel() {
        return "BP-41 label printer";
    }
}
