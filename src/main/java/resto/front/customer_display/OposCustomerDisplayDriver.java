/*
 * Driver of the OPOS customer display.
 */
package resto.front.customer_display;

import resto.db.DataClass;

@DataClass
public class OposCustomerDisplayDriver extends CustomerDisplayDriver {

    @Override
    public String getFriendlyModel() {
        return "OPOS customer display";
    }
}
