/*
 * The `permission` RPC service: rights of users and roles, passwords and roles of a user, over HTTP as the
 * administrator, and the rule that only a responsible right may be granted "where responsible".
 */
package resto.permissions;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.config.ConfigRpc;
import resto.db.Guid;
import resto.front.Role;
import resto.front.User;
import resto.security.passwords.RestoPasswordEncoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.ConfigRpc.arg;

/**
 * Each test makes its own user, so the tests can run in any order, but they share the roles
 * already on the server.
 */
class PermissionServiceTest {

    private static User newUser() {
        return ConfigRpc.write(() -> {
            // The login name gets a random UUID and the second field System.nanoTime, so users
            // made by repeated runs do not clash.
            final User user = new User(Guid.next(), "p10-user-" + UUID.randomUUID(), "p10" + System.nanoTime());
            user.save();
            return user;
        });
    }

    /**
     * Indexes into the roles that are not deleted; with fewer than index + 1 roles it throws
     * IndexOutOfBoundsException, so setsPasswordAndRolesOfUser needs at least two.
     */
    private static Role anyRole(int index) {
        return ConfigRpc.read(() -> ConfigRpc.em().getAllNotDeletedCopy(Role.class).get(index));
    }

    @Test
    void setsRightsOfUserAndRole() {
        final User user = newUser();
        final Role role = anyRole(0);
        ConfigRpc.call("permission", "setPermissionForUser", arg("user", User.class, user),
                arg("permission", Permission.class, Permission.CAN_ACCESS_FINANCES),
                arg("state", PermissionState.class, PermissionState.DENY));
        // The role's rights are given as one map of permission to state, while the user's right is
        // set one at a time.
        ConfigRpc.call("permission", "setPermissionsForRole", arg("role", Role.class, role),
                arg("permissionsMap", Map.class, Map.of(Permission.CAN_ACCESS_INVENTORY, PermissionState.ALLOW)));

        // Read back in a new read so the check sees stored state; the lambda returns null only
        // because read needs a result.
        ConfigRpc.read(() -> {
            assertEquals(PermissionState.DENY,
                    ConfigRpc.em().getStrict(User.class, user.getId()).getPermissionState(Permission.CAN_ACCESS_FINANCES));
            assertEquals(PermissionState.ALLOW,
                    ConfigRpc.em().getStrict(Role.class, role.getId()).getPermissionState(Permission.CAN_ACCESS_INVENTORY));
            return null;
        });
    }

    @Test
    void whereResponsibleOnlyForResponsibleRights() {
        final User user = newUser();
        ConfigRpc.callFailing("permission", "setPermissionForUser", arg("user", User.class, user),
                arg("permission", Permission.class, Permission.CAN_ACCESS_FINANCES),
                arg("state", PermissionState.class, PermissionState.WHERE_RESPONSIBLE));
        // CAN_ACCESS_INVOICE_PAYMENT accepts WHERE_RESPONSIBLE.
        ConfigRpc.call("permission", "setPermissionForUser", arg("user", User.class, user),
                arg("permission", Permission.class, Permission.CAN_ACCESS_INVOICE_PAYMENT),
                arg("state", PermissionState.class, PermissionState.WHERE_RESPONSIBLE));
        ConfigRpc.read(() -> {
            final User stored = ConfigRpc.em().getStrict(User.class, user.getId());
            assertEquals(PermissionState.WHERE_RESPONSIBLE, stored.getPermissionState(Permission.CAN_ACCESS_INVOICE_PAYMENT));
            assertEquals(PermissionState.DEFAULT, stored.getPermissionState(Permission.CAN_ACCESS_FINANCES));
            return null;
        });
    }

    @Test
    void setsPasswordAndRolesOfUser() {
        final User user = newUser();
        final Role main = anyRole(0);
        final Role extra = anyRole(1);
        // A 40 hex character value, the length of a SHA-1 hash.
        final String sha1 = "0123456789abcdef0123456789abcdef01234567";
        ConfigRpc.call("permission", "setPasswordForUser", arg("user", User.class, user), arg("passwordSha1Hash", String.class, sha1));
        ConfigRpc.call("permission", "setMainRole", arg("user", User.class, user), arg("role", Role.class, main));
        ConfigRpc.call("permission", "addRole", arg("user", User.class, user), arg("role", Role.class, extra));
        ConfigRpc.read(() -> {
            final User stored = ConfigRpc.em().getStrict(User.class, user.getId());
            // The stored hash is checked through matchesSha1 together with the user's login name
            // or code, so it is not compared with the SHA-1 text directly.
            assertTrue(RestoPasswordEncoder.matchesSha1(stored.getLoginNameOrCode(), sha1, stored.getPasswordHash()));
            assertEquals(main.getId(), stored.getMainRole().getId());
            assertTrue(stored.getRoles().stream().anyMatch(r -> r.getId().equals(extra.getId())));
            return null;
        });
        // Removing the extra role is checked in its own read, after the earlier read has shown it
        // was added.
        ConfigRpc.call("permission", "removeRole", arg("user", User.class, user), arg("role", Role.class, extra));
        ConfigRpc.read(() -> {
            assertFalse(ConfigRpc.em().getStrict(User.class, user.getId()).getRoles().stream()
                    .anyMatch(r -> r.getId().equals(extra.getId())));
            return null;
        });
    }
}
