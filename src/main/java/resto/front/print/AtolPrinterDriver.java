/*
 * Driver of the Atol printer, printing through the terminal's agent.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class AtolPrinterDriver extends PrinterDriver {

    @Override
    public String getFriendlyModel() {
        return "Atol printer";
    }
}
