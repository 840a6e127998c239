/*
 * Driver of the Windows printer, printing through the terminal's agent.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class WindowsPrinterDriver extends PrinterDriver {

    @Override
    public String getFriendlyModel() {
        return "Windows printer";
    }
}
