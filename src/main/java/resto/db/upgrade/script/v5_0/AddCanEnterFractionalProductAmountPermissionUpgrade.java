/*
 * Grants CAN_ENTER_FRACTIONAL_PRODUCT_AMOUNT as ALLOW to permission owners that already have
 * CAN_HAVE_ORDERS or CAN_ACCESS_OTHERS_TABLES set to ALLOW. The two source permission names go to
 * the base class, and updatePermissionOwner decides per entity whether anything is added.
 */
package resto.db.upgrade.script.v5_0;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.AddPermissionsUpgradeScript;
import resto.db.upgrade.script.UpdatingPermissionUpgradeScript;

public class AddCanEnterFractionalProductAmountPermissionUpgrade extends UpdatingPermissionUpgradeScript {
    public AddCanEnterFractionalProductAmountPermissionUpgrade() {
        super(
                Arrays.asList(
                        "CAN_HAVE_ORDERS",
                        "CAN_ACCESS_OTHERS_TABLES"
                )
        );
    }

    @Override
    protected boolean updatePermissionOwner(@NotNull XMLEntity xmlEntity) {
        // An entity with no permissions property is reported as unchanged.
        final XMLValue permissionsProperty = this.getPermissionsProperty(xmlEntity);
        if (permissionsProperty == null)
            return false;
        final Map<String, String> permissionsMap = this.decodeMap(permissionsProperty.getMapValue());
        // Only an exact 'ALLOW' counts. For example, CAN_HAVE_ORDERS = 'DENY' with
        // CAN_ACCESS_OTHERS_TABLES = 'ALLOW' still passes, while two missing keys give null and
        // return false.
        if (!("ALLOW".equals(permissionsMap.get("CAN_HAVE_ORDERS")) || "ALLOW".equals(permissionsMap.get("CAN_ACCESS_OTHERS_TABLES"))))
            return false;
        // The result of the add call becomes this method's result, so it decides whether the owner
        // counts as updated.
        return AddPermissionsUpgradeScript.addPermissionOldScripts(xmlEntity, Collections.singleton("CAN_ENTER_FRACTIONAL_PRODUCT_AMOUNT"), "ALLOW");
    }
}
