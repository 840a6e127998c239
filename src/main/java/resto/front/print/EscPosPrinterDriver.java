/*
 * Driver of the ESC/POS printer, printing through the terminal's agent.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class EscPosPrinterDriver extends PrinterDriver {

    @Override
    public String getFriendlyModel() {
        return "ESC/POS printer";
    }
}
