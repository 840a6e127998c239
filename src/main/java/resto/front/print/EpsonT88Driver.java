/*
 * Driver of the Epson TM-T88, printing through the terminal's agent.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class EpsonT88Driver extends PrinterDriver {

    @Override
    public String getFriendlyModel() {
        return "Epson TM-T88";
    }
}
