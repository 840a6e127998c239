/*
 * Builds response lists of users and roles from every entity the EntityManager returns, turning
 * each User into an OrganizationUser and each Role into an OrganizationRole through the shared
 * static converters. Courier listing applies canUserBeDeliveryCourier. The terminal-specific
 * variant also requires an open personal session on that delivery terminal, and runs inside a
 * read-only Hibernate session. Employee listing uses a looser filter, and roles are exported
 * unfiltered with their deleted flag carried along.
 */
package resto.iikonet.rmsSettings.organizationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.terminal.dao.DeliveryTerminalDao;
import resto.front.Role;
import resto.front.User;
import resto.front.delivery.terminalWorkload.DeliveryTerminalWorkloadService;
import resto.permissions.Permission;

public class OrganizationUserService {

    @NotNull
    private final EntityManager entityManager;
    @NotNull
    private final DeliveryTerminalDao deliveryTerminalDao;

    public OrganizationUserService(@NotNull EntityManager entityManager, @NotNull DeliveryTerminalDao deliveryTerminalDao) {
        this.entityManager = entityManager;
        this.deliveryTerminalDao = deliveryTerminalDao;
    }

    @NotNull
    public OrganizationUserResponse getCouriers() {
        final OrganizationUserResponse result = new OrganizationUserResponse();
        final Collection<User> allUsers = entityManager.getAll(User.class);
        for (User user : allUsers) {
            if (canUserBeDeliveryCourier(user)) {
                result.getUsers().add(convertUser(user));
            }
        }
        return result;
    }

    /**
     * All five checks must hold, so a deleted user, or a system or plugin user, is rejected even
     * with the courier permission; && short-circuits, so the permission lookup runs last.
     */
    public static boolean canUserBeDeliveryCourier(@NotNull User user) {
        return !user.isDeleted() &&
                !user.isSystem() &&
                !user.isPluginUser() &&
                user.isEmployee() &&
                user.hasPermission(Permission.CAN_DELIVERY_COURIER);
    }

    @NotNull
    public OrganizationUserResponse getCouriersActiveOnDeliveryTerminal(@NotNull final UUID deliveryTerminalId) {
        return HibernateSession.execReadonly(() -> {
            final DeliveryTerminal deliveryTerminal = deliveryTerminalDao.getDeliveryTerminalById(Guid.parseUUID(deliveryTerminalId));
            final OrganizationUserResponse result = new OrganizationUserResponse();
            final Collection<User> allUsers = entityManager.getAll(User.class);
            for (User user : allUsers) {
                // Eligibility is checked first, so isPersonalSessionOpened runs only for users who
                // could be couriers at all.
                if (!canUserBeDeliveryCourier(user) || !DeliveryTerminalWorkloadService.isPersonalSessionOpened(user, deliveryTerminal))
                    continue;
                result.getUsers().add(convertUser(user));
            }
            return result;
        });
    }

    @NotNull
    public OrganizationRoleResponse getRoles() {
        final OrganizationRoleResponse result = new OrganizationRoleResponse();
        final Collection<Role> allRoles = entityManager.getAll(Role.class);
        for (Role role : allRoles) {
            result.getRoles().add(convertToIikoBizRoleDto(role));
        }
        return result;
    }

    /**
     * Unlike the courier filter, deleted users and users without CAN_DELIVERY_COURIER are
     * included; only employee status and the system and plugin flags are checked.
     */
    public OrganizationUserResponse getEmployees() {
        final OrganizationUserResponse result = new OrganizationUserResponse();
        final Collection<User> allUsers = entityManager.getAll(User.class);
        for (User user : allUsers) {
            if(user.isEmployee() && !user.isSystem() && !user.isPluginUser()){
                result.getUsers().add(convertUser(user));
            }
        }
        return result;
    }

    @NotNull
    public static OrganizationUser convertUser(@NotNull User user) {
        final Collection<OrganizationRole> roles = new ArrayList<>();
        for (Role role : user.getRoles()) {
            roles.add(convertToIikoBizRoleDto(role));
        }
        Role mainRole = user.getMainRole();
        OrganizationRole organizationRole = mainRole != null ? convertToIikoBizRoleDto(mainRole) : null;

        // Arguments are positional and must match the OrganizationUser constructor order; swapping
        // same-typed strings such as phone and cell phone would still compile.
        return new OrganizationUser(
                user.getId().toUUID(),
                user.getFirstName(),
                user.getMiddleName(),
                user.getLastName(),
                user.getName(),
                user.getPhone(),
                user.getCellPhone(),
                user.getEmail(),
                user.getNote(),
                user.getCode(),
                user.getPin(),
                organizationRole,
                roles,
                user.isDeleted(),
                user.getRevision()
        );
    }

    @NotNull
    private static OrganizationRole convertToIikoBizRoleDto(@NotNull Role rmsRole) {
        return new OrganizationRole(
                rmsRole.getId().toUUID(),
                rmsRole.getName(),
                rmsRole.getCode(),
                rmsRole.getPaymentPerHour(),
                rmsRole.getSteadySalary(),
                rmsRole.getComment(),
                rmsRole.getScheduleType(),
                rmsRole.isDeleted(),
                rmsRole.getRevision()
        );
    }
}
