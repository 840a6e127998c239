/*
 * A permission script that never edits permissions. Running it only registers forced replication
 * of users and roles on servers other than a chain server or standalone RMS.
 */
package resto.db.upgrade.script;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLEntity;

/**
 * Скрипт без обновления прав сотрудников.
 *
 * Но при этом все равно добавляется принудительная репликация пользователей и ролей.
 *
 */
public abstract class NotUpdatingPermissionUpgradeScript extends PermissionUpgradeScript {

    protected NotUpdatingPermissionUpgradeScript() {
        super(Collections.emptyList());
    }

    @Override
    protected final boolean isNeedUpdatePermissions() {
        // Returning false skips the owner query entirely, so updatePermissionOwner below is never
        // reached.
        return false;
    }

    @Override
    protected final boolean updatePermissionOwner(@NotNull XMLEntity entity) {
        // Не обновлем привилегии.
        return false;
    }

}
