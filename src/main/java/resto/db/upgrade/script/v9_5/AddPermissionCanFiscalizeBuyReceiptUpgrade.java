/*
 * Gives CAN_FISCALIZE_BUY_RECEIPT, through the shared base script, to every role holding
 * CAN_STORN_CLOSED_ORDERS. The constructor only passes these two names to the superclass.
 */
package resto.db.upgrade.script.v9_5;

import java.util.Collections;

import resto.db.upgrade.script.AddPermissionsByBasicPermissionUpgradeScript;

public class AddPermissionCanFiscalizeBuyReceiptUpgrade extends AddPermissionsByBasicPermissionUpgradeScript {
    public AddPermissionCanFiscalizeBuyReceiptUpgrade() {
        super(
                "CAN_STORN_CLOSED_ORDERS",                          // базовое разрешение
                Collections.singleton("CAN_FISCALIZE_BUY_RECEIPT")  // список разрешений которые добавить к роли всем имеющим разрешение CAN_STORN_CLOSED_ORDERS
        );
    }
}
