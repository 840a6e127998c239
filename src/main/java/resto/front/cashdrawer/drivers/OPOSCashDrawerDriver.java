/*
 * Cash drawer driven through the OPOS interface of the terminal.
 */
package resto.front.cashdrawer.drivers;

import resto.db.DataClass;
import resto.front.cashdrawer.CashDrawerDeviceDriver;

@DataClass
public class OPOSCashDrawerDriver extends CashDrawerDeviceDriver {

    @Override
    public String getFriendlyModel() {
        return "OPOS cash drawer";
    }
}
