/*
 * Serves as the base for scripts that add permissions. Permission updates are limited to a chain
 * server or standalone RMS; elsewhere the base runUpgradeScript only registers forced replication
 * of users and roles. The given permission names are passed through to narrow the owner query.
 */
package resto.db.upgrade.script;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Базовый скрипт для добавления прав сотрудникам.
 *
 * Стоит учитывать, что к моменту выполнения скрипта
 * на сервере могут быть уже выданы новые привилегии.
 * Удалять/переименовывать/менять разрешения
 * указанные пользоваталем привилегии нельзя.
 */
public abstract class BaseAddPermissionsUpgradeScript extends PermissionUpgradeScript {

    public BaseAddPermissionsUpgradeScript(@NotNull Collection<String> existingPermissions) {
        super(existingPermissions);
    }

    /**
     * Права обновляются только на сервере цепочки или отдельном RMS.
     * @return {@code true} — обновлять, {@code false} — нет
     */
    @Override
    protected final boolean isNeedUpdatePermissions() {
        // Being final, this rule applies to every add script without exception.
        return isChainOrStandaloneRMS();
    }
}
