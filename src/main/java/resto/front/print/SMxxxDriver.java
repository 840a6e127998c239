/*
 * Driver of the Star SM series, printing through the terminal's agent.
 */
package resto.front.print;

import resto.db.DataClass;

@DataClass
public class SMxxxDriver extends PrinterDriver {

    @Override
    public String getFriendlyModel() {
        return "Star SM series";
    }
}
