/*
 * Driver of Shtrih-Print scales, served by the terminal's agent.
 */
package resto.front.scale.scales;

import resto.db.DataClass;
import resto.front.scale.ScaleDeviceDriver;

@DataClass
public class ShtrihPrintScaleDriver extends ScaleDeviceDriver {

    @Override
    public String getFriendlyModel() {
        return "Shtrih-Print";
    }

    @Override
    public String getDriverName() {
        return "ShtrihPrintScaleDriver";
    }
}
