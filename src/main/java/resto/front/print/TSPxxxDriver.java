/*
 * Driver of the Star TSP series, printing through the terminal's agent.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class TSPxxxDriver extends PrinterDriver {

    @Override
    public String getFriendlyModel() {
        return "Star TSP series";
    }
}
