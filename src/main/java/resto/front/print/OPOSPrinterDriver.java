/*
 * Driver of the OPOS printer, printing through the terminal's agent.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class OPOSPrinterDriver extends PrinterDriver {

    @Override
    public String getFriendlyModel() {
        return "OPOS printer";
    }
}
