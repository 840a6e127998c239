/*
 * Supplies the user-card access permissions to the base processor under its own change id. As a
 * result, chain-edition replication resets them on export from a chain node and restores their
 * stored states on import.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Для бэккомпатибилити прав для доступа к карточке сотрудника
 */
public class PermissionsUserCardBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    /**
     * The set also holds CAN_ACCESS_MEDICAL_ANALYSIS, which lacks the USER_CARD prefix but is
     * treated identically. All nine permissions are reset or restored together.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
        Permission.CAN_ACCESS_USER_CARD_MAIN,
        Permission.CAN_ACCESS_USER_CARD_ADDITIONAL_INFORMATION,
        Permission.CAN_ACCESS_USER_CARD_PASSPORT,
        Permission.CAN_ACCESS_USER_CARD_PHOTO,
        Permission.CAN_ACCESS_USER_CARD_AVAILABILITY,
        Permission.CAN_ACCESS_USER_CARD_MEDICAL_ANALYSIS,
        Permission.CAN_ACCESS_USER_CARD_PRICE_CONTROL,
        Permission.CAN_ACCESS_USER_CARD_JUR_PERSON,
        Permission.CAN_ACCESS_MEDICAL_ANALYSIS
    );

    public PermissionsUserCardBackCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "PermissionsUserCardBackCompatibilityProcessor", NEW_PERMISSIONS);
    }
}
