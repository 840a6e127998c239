/*
 * Driver of the Epson TM-U220, printing through the terminal's agent.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class EpsonTMU220Driver extends PrinterDriver {

    @Override
    public String getFriendlyModel() {
        return "Epson TM-U220";
    }
}
