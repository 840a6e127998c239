/*
 * Serves user lookups by reading every User from the entity manager and filtering in memory.
 * Single-user lookups hand a match predicate to the inherited chooseFirst. The role query streams
 * not-deleted copies, and getBy wraps a Guava predicate filter, sorting the result when an
 * Ordering is given.
 */
package resto.back.employees.dao;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.NotImplementedException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.Role;
import resto.front.User;
import resto.front.UserType;

public class DbUsersDao extends AbstractUsersDao {

    public DbUsersDao(EntityManager entityManager) {
        super(entityManager);
    }

    @Override
    public @Nullable User getUserByLogin(final String loginName, @NotNull final Predicate<? super User> predicate) {
        // Both conditions must hold. loginName is the receiver of equals, so a null loginName
        // throws NullPointerException as soon as any user is tested, and a user with a null login
        // never matches.
        return chooseFirst(entityManager.getAll(User.class),
                user -> loginName.equals(user.getLoginName()) && predicate.apply(user));
    }

    @Override
    public @NotNull Collection<User> getUsersByLogin(@NotNull String login, @NotNull Predicate<? super User> predicate) {
        throw new NotImplementedException("getUsersByLogin not implemented for db-mode");
    }

    @Override
    public @Nullable User getUserByGln(final String gln) {
        // As with the login lookup, the argument is the receiver of equals and so must not be
        // null; the same holds for getUserByCode below.
        return chooseFirst(
                entityManager.getAll(User.class),
                user -> gln.equals(user.getGln()));
    }

    @Override
    public @Nullable User getUserByCode(final String code) {
        return chooseFirst(
                entityManager.getAll(User.class),
                user -> code.equals(user.getCode()));
    }

    @Override
    public @NotNull Set<User> getNotDeletedUsersByAnyRole(@NotNull Set<Role> roles) {
        // A user is kept when any requested role is among its roles, so an empty roles set always
        // yields an empty result.
        return entityManager.getAllNotDeletedCopy(User.class).stream()
                .filter(employee -> roles.stream().anyMatch(role -> employee.getRoles().contains(role)))
                .collect(Collectors.toSet());
    }

    @Override
    public @NotNull Collection<User> getUsersByDepartmentId(@Nullable final String departmentId) {
        throw new NotImplementedException("getUsersByDepartmentId not implemented for db-mode");
    }

    @Override
    public @Nullable User getUserByCodeAndAnyTypes(final String code, final UserType... types) {
        throw new NotImplementedException("getUserByCodeAndAnyTypes not implemented for db-mode");
    }

    @Override
    public Collection<User> getBy(Predicate<? super User> criteria, Ordering<User> ordering) {
        // Sorting builds a new list from the filtered view, so the predicate runs while that copy
        // is made.
        return ordering.sortedCopy(getBy(criteria));
    }

    @Override
    public Collection<User> getBy(Predicate<? super User> criteria) {
        // Callers must already be inside an executor context, read-only or not, before the users
        // are read.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContextOrReadonlyContext();
        Collection<User> users = entityManager.getAll(User.class);
        // Collections2.filter returns a lazy view, so criteria is evaluated each time the result
        // is iterated rather than once here.
        return Collections2.filter(users, criteria);
    }
}
