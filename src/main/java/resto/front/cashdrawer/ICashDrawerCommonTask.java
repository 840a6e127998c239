/*
 * A device that can tell whether its cash drawer is open.
 */
package resto.front.cashdrawer;

import resto.devices.agent.Callback;

public interface ICashDrawerCommonTask {

    void getCashDrawerStatus(Callback<? super CashDrawerResult> callback);
}
