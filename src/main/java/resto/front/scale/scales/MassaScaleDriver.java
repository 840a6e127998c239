/*
 * Driver of Massa-K scales, served by the terminal's agent.
 */
package resto.front.scale.scales;

import resto.db.DataClass;
import resto.front.scale.ScaleDeviceDriver;

@DataClass
public class MassaScaleDriver extends ScaleDeviceDriver {

    @Override
    public String getFriendlyModel() {
        return "Massa-K";
    }

    @Override
    public String getDriverName() {
        return "MassaScaleDriver";
    }
}
