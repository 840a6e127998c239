/*
 * Driver of CAS scales, served by the terminal's agent.
 */
package resto.front.scale.scales;

import resto.db.DataClass;
import resto.front.scale.ScaleDeviceDriver;

@DataClass
public class CASScaleDriver extends ScaleDeviceDriver {

    @Override
    public String getFriendlyModel() {
        return "CAS";
    }

    @Override
    public String getDriverName() {
        return "CASScaleDriver";
    }
}
