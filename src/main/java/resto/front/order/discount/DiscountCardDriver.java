/*
 * Driver of the built-in discount device: discount cards are read by the front itself, so no agent
 * serves it.
 */
package resto.front.order.discount;

import resto.db.DataClass;
import resto.devices.AgentDriver;

@DataClass
public class DiscountCardDriver implements AgentDriver {

    @Override
    public String getAgentModel() {
        return getDriverName();
    }

    @Override
    public String getFriendlyModel() {
        return "Discount cards";
    }

    @Override
    public String getDriverName() {
        return "DiscountCardDriver";
    }
}
