/*
 * A cash drawer attached to a cash register, kept in the register's list of drawers.
 */
package resto.front.cashdrawer;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class CashDrawerHolder {

    private CashDrawerDevice cashDrawerDevice;

    @ConstructorWithoutArgs
    protected CashDrawerHolder() {
    }

    public CashDrawerHolder(@NotNull CashDrawerDevice cashDrawerDevice) {
        this.cashDrawerDevice = cashDrawerDevice;
    }

    public CashDrawerDevice getCashDrawerDevice() {
        return cashDrawerDevice;
    }
}
