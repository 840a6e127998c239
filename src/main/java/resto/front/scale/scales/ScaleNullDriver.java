/*
 * Driver of a scale that is not connected: no agent serves it.
 */
package resto.front.scale.scales;

import resto.db.DataClass;
import resto.front.scale.ScaleDeviceDriver;

@DataClass
public class ScaleNullDriver extends ScaleDeviceDriver {

    @Override
    public boolean isAgentDriver() {
        return false;
    }

    @Override
    public String getFriendlyModel() {
        return "No scale";
    }

    @Override
    public String getDriverName() {
        return "ScaleNullDriver";
    }
}
