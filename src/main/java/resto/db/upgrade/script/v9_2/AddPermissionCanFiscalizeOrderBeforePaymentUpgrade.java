/*
 * Passes the existing permission CAN_AUTH_PAYMENT and a one-element set holding
 * CAN_FISCALIZE_ORDER_BEFORE_PAYMENT to the base upgrade script, which does the work; getId
 * returns a fixed identifier.
 */
package resto.db.upgrade.script.v9_2;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddPermissionCanFiscalizeOrderBeforePaymentUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {

    public AddPermissionCanFiscalizeOrderBeforePaymentUpgrade() {
        super("CAN_AUTH_PAYMENT", Collections.singleton("CAN_FISCALIZE_ORDER_BEFORE_PAYMENT"));
    }

    @Override
    @NotNull
    public String getId() {
        return "AddPermissionCanFiscalizeOrderBeforePaymentUpgrade";
    }

}
