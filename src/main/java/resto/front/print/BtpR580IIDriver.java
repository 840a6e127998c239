/*
 * Driver of the BTP-R580II, printing through the terminal's agent.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class BtpR580IIDriver extends PrinterDriver {

    @Override
    public String getFriendlyModel() {
        return "BTP-R580II";
    }
}
