/*
 * What a scale reports when asked for the weight: the weight in kilograms and whether it is
 * stable.
 */
package resto.front.scale;

import java.math.BigDecimal;

import resto.db.DataClass;
import resto.devices.agent.AgentOkDeviceResult;

@DataClass
public class ScaleWeightResult extends AgentOkDeviceResult {

    private BigDecimal weight;
    private boolean stable;

    public BigDecimal getWeight() {
        return weight;
    }

    public boolean isStable() {
        return stable;
    }
}
