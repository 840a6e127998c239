/*
 * Serves as the base for permission scripts that update on every server type. It fixes
 * isNeedUpdatePermissions to true, so owners are always fetched and processed, and replication is
 * still registered off a chain server or standalone RMS.
 */
package resto.db.upgrade.script;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Базовый скрипт для обновления прав сотрудников,
 * который обновляет права всегда.
 */
public abstract class UpdatingPermissionUpgradeScript extends PermissionUpgradeScript {

    protected UpdatingPermissionUpgradeScript(@NotNull Collection<String> existingPermissions) {
        super(existingPermissions);
    }

    /**
     * Всегда обновлем пользовательские привилегии.
     * @return всегда {@code true}
     */
    @Override
    protected final boolean isNeedUpdatePermissions() {
        return true;
    }
}
