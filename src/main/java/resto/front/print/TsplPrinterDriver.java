/*
 * Driver of the TSPL label printer, printing through the terminal's agent.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class TsplPrinterDriver extends PrinterDriver {

    @Override
    public String getFriendlyModel() {
        return "TSPL label printer";
    }
}
