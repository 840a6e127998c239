/*
 * What a device reports about its cash drawer: whether the drawer is open.
 */
package resto.front.cashdrawer;

import resto.db.DataClass;
import resto.devices.agent.AgentOkDeviceResult;

@DataClass
public class CashDrawerResult extends AgentOkDeviceResult {

    private boolean opened;

    public boolean isOpened() {
        return opened;
    }
}
