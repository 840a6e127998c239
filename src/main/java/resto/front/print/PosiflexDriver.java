/*
 * Driver of the Posiflex, printing through the terminal's agent.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class PosiflexDriver extends PrinterDriver {

    @Override
    public String getFriendlyModel() {
        return "Posiflex";
    }
}
