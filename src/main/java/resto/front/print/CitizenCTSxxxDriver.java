/*
 * Driver of the Citizen CT-S series, printing through the terminal's agent.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class CitizenCTSxxxDriver extends PrinterDriver {

    @Override
    public String getFriendlyModel() {
        return "Citizen CT-S series";
    }
}
