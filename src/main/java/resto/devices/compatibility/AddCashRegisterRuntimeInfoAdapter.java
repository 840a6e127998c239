/*
 * Passes a change id and three runtime-info class names to NewDataClassesAdapter, which carries
 * all of this adapter's behaviour.
 */
package resto.devices.compatibility;

import resto.back.compatibility.NewDataClassesAdapter;

public class AddCashRegisterRuntimeInfoAdapter extends NewDataClassesAdapter {
    protected AddCashRegisterRuntimeInfoAdapter() {
        super("AddCashRegisterRuntimeInfoAdapter", "PrinterRuntimeInfo", "CashRegisterRuntimeInfo", "CashRegisterRuntimeInfoContainer");
    }
}
