/*
 * Driver of the Shtrih-600, printing through the terminal's agent.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class Shtrih600Driver extends PrinterDriver {

    @Override
    public String getFriendlyModel() {
        return "Shtrih-600";
    }
}
