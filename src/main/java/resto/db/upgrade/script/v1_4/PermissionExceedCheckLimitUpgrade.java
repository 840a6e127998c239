/*
 * Grants the EXCEED_CHECK_LIMIT permission with value ALLOW through AddPermissionsUpgradeScript,
 * but only to Role entities whose code is MN0 or MN1.
 */
package resto.db.upgrade.script.v1_4;

import com.google.common.collect.Iterables;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.script.AddPermissionsUpgradeScript;

public class PermissionExceedCheckLimitUpgrade extends AddPermissionsUpgradeScript {
    public PermissionExceedCheckLimitUpgrade() {
        super(Collections.singleton("EXCEED_CHECK_LIMIT"), "ALLOW");
    }

    @Override
    protected @NotNull Iterable<XMLEntity> getPermissionOwnersForUpdate(@NotNull XMLEntityDao dao) {
        final Iterable<XMLEntity> roles = dao.iterateAll("Role");
        // Iterables.filter returns a lazy view, so the predicate runs while the base class
        // iterates the roles. Codes are compared case-insensitively, so mn1 also matches.
        return Iterables.filter(roles, entity -> {
            final String code = entity.getProperty("code").getText();
            return "MN0".equalsIgnoreCase(code) || "MN1".equalsIgnoreCase(code);
        });
    }
}
