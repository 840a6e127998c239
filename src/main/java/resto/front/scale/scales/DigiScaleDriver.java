/*
 * Driver of DIGI scales, served by the terminal's agent.
 */
package resto.front.scale.scales;

import resto.db.DataClass;
import resto.front.scale.ScaleDeviceDriver;

@DataClass
public class DigiScaleDriver extends ScaleDeviceDriver {

    @Override
    public String getFriendlyModel() {
        return "DIGI";
    }

    @Override
    public String getDriverName() {
        return "DigiScaleDriver";
    }
}
