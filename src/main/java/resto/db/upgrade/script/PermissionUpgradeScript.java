/*
 * Works as a template for scripts that change the permission maps stored on User and Role
 * entities. runUpgradeScript first asks the subclass whether to update. If so, it fetches owners,
 * passes each to updatePermissionOwner, writes back those reported as changed, and logs timings
 * and counts. Afterwards, off a chain server or standalone RMS, it always registers forced
 * replication for user dependencies and both owner classes. Subclasses supply the two abstract
 * decisions, and existingPermissions decides how owners are fetched.
 */
package resto.db.upgrade.script;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.LoggingUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Базоый класс для создания скриптов,
 * которые обновляют права пользователей и ролей.
 */
public abstract class PermissionUpgradeScript extends UpgradeScript {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Статус разрешения доступа: ALLOW. */
    protected static final String PERMISSION_ALLOW = "ALLOW";

    /** Статус разрешения доступа: DENY. */
    private static final String PERMISSION_DENY = "DENY";

    /** Статус разрешения доступа: WHERE_RESPONSIBLE. */
    private static final String PERMISSION_WHERE_RESPONSIBLE = "WHERE_RESPONSIBLE";

    /**
     * Список классов, владеющих правами доступа.
     */
    private static final List<String> PERMISSION_OWNER_CLASSES = ImmutableList.of("User", "Role");

    /**
     * Список проверяемых состояний прав доступа.
     */
    protected static final List<String> PERMISSION_STATES_TO_CHECK = ImmutableList.of(PERMISSION_ALLOW, PERMISSION_DENY, PERMISSION_WHERE_RESPONSIBLE);

    /**
     * When empty, every User and Role is fetched. Otherwise these names are handed to
     * iteratePartiallyAnyClause.
     */
    @NotNull
    private final Collection<String> existingPermissions;

    protected PermissionUpgradeScript(@NotNull Collection<String> existingPermissions) {
        this.existingPermissions = existingPermissions;
    }

    @Override
    public void runUpgradeScript() throws Exception {
        // When this is false, no query is made and nothing is written, but the replication block
        // below still runs.
        if (isNeedUpdatePermissions()) {
            XMLEntityDao dao = getXmlDao();

            long startQuerying = System.nanoTime();
            // Query time is measured separately from processing so the two log lines show where
            // time goes.
            Iterable<XMLEntity> entities = getPermissionOwnersForUpdate(dao);
            LOG.info.format("Querying data from DB for script '%s' completed (elapsed time: %s)",
                            getId(),
                            LoggingUtils.formatElapsedString(startQuerying));

            int countProcessed = 0;
            int countModified = 0;
            long startProcessing = System.nanoTime();
            // Every owner counts as processed, but only those the subclass changed are written.
            // Example: 10 owners with 3 changed give processed 10, modified 3 and three update
            // calls.
            for (XMLEntity entity : entities) {
                ++countProcessed;
                if (updatePermissionOwner(entity)) {
                    ++countModified;
                    // The subclass has already changed the entity in place, so update persists
                    // those changes.
                    dao.update(entity);
                }
            }
            LOG.info.format("Processing and writing entities to DB for script '%s' completed (elapsed time: %s, total entities processed: %d, total entities modified: %d)",
                            getId(),
                            LoggingUtils.formatElapsedString(startProcessing),
                            countProcessed,
                            countModified);
        }

        // Вне сервера цепочки и отдельного RMS принудительно реплицируем пользователей и роли.
        if (!isChainOrStandaloneRMS()) {
            // This runs whether or not permissions were updated, which is all that
            // NotUpdatingPermissionUpgradeScript achieves.
            addForcedReplicationUserDependencies();
            // Registers forced replication for each owner class, User and Role.
            for (String permissionOwnerClass : PERMISSION_OWNER_CLASSES) {
                addForcedReplicationClass(permissionOwnerClass);
            }
        }
    }

    /**
     * Указывает, что нужно обновлять пользовательские правва.
     * @return {@code true} — обновлять, {@code false} — нет
     */
    protected abstract boolean isNeedUpdatePermissions();

    /**
     * Обновляет право в сущности.
     * @param entity сущность с правами доступа
     * @return {@code true} — данные изменены, {@code false} — данные не изменены
     */
    protected abstract boolean updatePermissionOwner(@NotNull XMLEntity entity);

    /**
     * Возвращает правообладателей для обновления.
     * @param dao ДАО для работы с любой таблицей
     * @return итератор на правообладателей, которые будут обновлятсья
     */
    @NotNull
    protected Iterable<XMLEntity> getPermissionOwnersForUpdate(@NotNull XMLEntityDao dao) {
        // An empty list reads all owners. A non-empty list uses the narrower
        // iteratePartiallyAnyClause query on the same two classes.
        return existingPermissions.isEmpty() ? dao.iterateAll("User", "Role")
                                             : dao.iteratePartiallyAnyClause(existingPermissions, "User", "Role");
    }

    @Nullable
    protected static XMLValue getPermissionsProperty(@NotNull XMLEntity entity) {
        // Returns null when the entity has no permissions child. Most subclasses treat that as
        // nothing to change.
        return entity.tryGetChild("permissions");
    }

    @NotNull
    protected static XMLValue createPermissionsProperty(@NotNull XMLEntity entity) {
        // Used only when a missing permissions property should be created rather than skipped.
        return entity.createPropertyUnchecked("permissions");
    }
}
