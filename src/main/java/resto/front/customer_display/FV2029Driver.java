/*
 * Driver of the FV-2029 customer display.
 */
package resto.front.customer_display;

import resto.db.DataClass;

@DataClass
public class FV2029Driver extends CustomerDisplayDriver {

    @Override
    public String getFriendlyModel() {
        return "FV-2029 customer display";
    }
}
