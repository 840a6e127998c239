/*
 * What a cash register does with its cash when its session closes: nothing, takes all the cash
 * out, or takes all the cash out and pays the change fund in again.
 */
package resto.front.sessionSettings;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum CashRegisterCloseEncashmentSetup {
    NONE,
    FULL,
    FULLANDPAYIN
}
