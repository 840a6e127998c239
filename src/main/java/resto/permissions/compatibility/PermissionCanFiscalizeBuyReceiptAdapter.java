/*
 * Gives its base adapter a label and CAN_FISCALIZE_BUY_RECEIPT directly; unlike the processors
 * here, it takes no EntityManager.
 */
package resto.permissions.compatibility;

import resto.permissions.Permission;

public class PermissionCanFiscalizeBuyReceiptAdapter extends PermissionsBackCompatibilityAdapter {

    protected PermissionCanFiscalizeBuyReceiptAdapter() {
        super("AddPermission CAN_FISCALIZE_BUY_RECEIPT", Permission.CAN_FISCALIZE_BUY_RECEIPT);
    }

}
