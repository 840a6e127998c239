/*
 * Driver of Shtrih scales, served by the terminal's agent.
 */
package resto.front.scale.scales;

import resto.db.DataClass;
import resto.front.scale.ScaleDeviceDriver;

@DataClass
public class ShtrihScaleDriver extends ScaleDeviceDriver {

    @Override
    public String getFriendlyModel() {
        return "Shtrih";
    }

    @Override
    public String getDriverName() {
        return "ShtrihScaleDriver";
    }
}
