/*
 * Passes CAN_ADD_TO_HIGH_RISK, as a one-element set, to PermissionsBackCompatibilityProcessor with
 * the change name AddPermission CanAddToHighRisk.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Устанавливает значение по умолчанию для нового права "Внесение в ТТ высокой степени риска"
 *
 * @see Permission#CAN_ADD_TO_HIGH_RISK
 */
public class PermissionCanAddToHighRiskCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * The protected constructor limits creation to this package and subclasses.
     */
    protected PermissionCanAddToHighRiskCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CanAddToHighRisk", Collections.singleton(Permission.CAN_ADD_TO_HIGH_RISK));
    }

}
