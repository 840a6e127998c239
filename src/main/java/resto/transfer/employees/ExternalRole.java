/*
 * Converts employee roles between Role entities and ExternalRole, where an integer id serves as
 * the external key and an optional limit in minutes sets the maximum session duration. toInternal
 * resolves the key through the ImportResolvingStrategy, otherwise matches an existing role by
 * name, otherwise creates one, then applies the name and the session limit to every not-deleted
 * FrontSessionsProperties. toExternal does the reverse and converts milliseconds back to minutes.
 */
package resto.transfer.employees;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.payroll.RoleScheduleType;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.dbsetup.DbSetupImpl;
import resto.front.FrontSessionsProperties;
import resto.front.Role;
import resto.transfer.ExportContext;
import resto.transfer.ImportResolvingStrategy;

@DataClass
public class ExternalRole {

    private int id;

    private String name;

    /**
     * In minutes. Null leaves session limits untouched, a negative value removes this role's
     * limit, and zero or more sets it.
     */
    private Integer maximumAttendanceTime;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ExternalRole() {
    }

    public ExternalRole(int id, String name) {
        this.id = id;
        this.name = name;
    }


    /**
     * The factory runs only when the strategy has no cached role for roleId; the role it creates
     * is saved right away.
     */
    @NotNull
    public static Role getOrCreateRole(@NotNull String roleId, @NotNull ImportResolvingStrategy resolvingStrategy) {
        Role result = resolvingStrategy.getOrCreateCachedEntity(Role.class, roleId, () -> {
            Role role = new Role(Guid.next(), roleId, "", DbSetupImpl.getDefaultRoleScheduleType(false));
            role.save();
            return role;
        });
        return result;
    }

    public static Role toInternal(ExternalRole extRole, ImportResolvingStrategy resolvingStrategy) {
        // The integer id becomes the string key; for example, 7 becomes "7".
        String roleId = Integer.toString(extRole.id);
        Role role = resolvingStrategy.tryGetEntity(Role.class, roleId);

        // Key not mapped yet: the first role whose name equals the external name, ignoring case,
        // is adopted and bound to the key.
        if (role == null) {
            for (Role dbRole : RestoServiceLocator.get(EntityManager.class).getAll(Role.class)) {
                if (dbRole.getName().compareToIgnoreCase(extRole.name) == 0) {
                    role = dbRole;

                    resolvingStrategy.updateId(Role.class, role, roleId);
                    break;
                }
            }
            // No name match either, so a role is fetched or created under the key, and its code is
            // set to the key string.
            if (role == null) {
                role = getOrCreateRole(roleId, resolvingStrategy);
                role.setCode(roleId);
            }
            resolvingStrategy.updateId(Role.class, role, roleId);
            // Schedule type is set to BYTIME only for roles linked or created in this call; roles
            // already mapped keep their own.
            role.setScheduleType(RoleScheduleType.BYTIME);
        }

        role.setNameLocal(extRole.name);
        // Name and undeleted state are applied on every import, so importing a deleted role
        // restores it.
        role.setDeleted(false);

        if (extRole.maximumAttendanceTime != null) {
            EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            for (FrontSessionsProperties properties : entityManager.getAllNotDeletedCopy(FrontSessionsProperties.class)) {
                Map<Role, Long> maximumSessions = properties.getMaximumSessionDurationForRole();
                // A limit of 90 minutes is stored as 5,400,000 ms.
                if (extRole.maximumAttendanceTime >= 0) {
                    // A missing map is replaced with a new one so that the limit can be stored.
                    if (maximumSessions == null) {
                        maximumSessions = Maps.newHashMap();
                    }
                    maximumSessions.put(role,
                            TimeUnit.MILLISECONDS.convert(
                                    extRole.maximumAttendanceTime, TimeUnit.MINUTES));
                    properties.setMaximumSessionDurationForRole(maximumSessions);
                    resolvingStrategy.addEntityToSave(properties);
                } else if (maximumSessions != null && maximumSessions.containsKey(role)) {
                    maximumSessions.remove(role);
                    resolvingStrategy.addEntityToSave(properties);
                }
            }
        }

        // Called last, after the name, state and session limits have been applied.
        resolvingStrategy.onInitialized(role);

        return role;
    }

    public static ExternalRole toExternal(Role role, ExportContext mapping) {
        ExternalRole extRole = new ExternalRole();
        extRole.id = mapping.getIntegerExternalKey(role);
        extRole.name = role.getName();

        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // If several properties objects hold a limit for this role, the last one in iteration
        // order wins. The conversion truncates: 90,500 ms exports as 1 minute.
        for (FrontSessionsProperties properties : entityManager.getAllNotDeletedCopy(FrontSessionsProperties.class)) {
            Map<Role, Long> maximumSessions = properties.getMaximumSessionDurationForRole();
            if (maximumSessions != null) {
                Long milliseconds = maximumSessions.get(role);
                if (milliseconds != null) {
                    extRole.maximumAttendanceTime =
                            (int) TimeUnit.MINUTES.convert(milliseconds, TimeUnit.MILLISECONDS);
                }
            }
        }

        return extRole;
    }
}
