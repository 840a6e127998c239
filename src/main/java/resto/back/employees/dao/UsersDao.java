/*
 * Lookups of users (employees, suppliers, guests and system users) by login, code, GLN, taxpayer
 * number, role and department. The lookups by login take a predicate that picks which users
 * count; EMPLOYEE and ANY are the two the sign-in uses.
 */
package resto.back.employees.dao;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.front.Role;
import resto.front.User;
import resto.front.UserType;

public interface UsersDao {

    /**
     * Только сотрудники.
     */
    Predicate<User> EMPLOYEE = User.PREDICATE_USER_IS_EMPLOYEE;

    /**
     * Любые пользователи.
     */
    Predicate<User> ANY = Predicates.alwaysTrue();

    @Nullable
    User getUserByLogin(String login, @NotNull Predicate<? super User> predicate);

    @NotNull
    Collection<User> getUsersByLogin(@NotNull String login, @NotNull Predicate<? super User> predicate);

    @Nullable
    User getUserByGln(String gln);

    @Nullable
    User getUserByCode(String code);

    @Nullable
    User getUserByCodeAndAnyTypes(String code, @NotNull UserType... types);

    @NotNull
    Set<User> getNotDeletedUsersByAnyRole(@NotNull Set<Role> roles);

    @NotNull
    Collection<User> getUsersByDepartmentId(@Nullable String departmentId);

    /**
     * Users with the given taxpayer number and, when given, accounting reason code.
     */
    @NotNull
    Set<User> searchByInnAndKpp(@NotNull String taxpayerIdNumber, @Nullable String accountingReasonCode);

    @Nullable
    User getByFranchiseOuterEntityId(@NotNull Guid id);

    Collection<User> getBy(Predicate<? super User> predicate);

    Collection<User> getBy(Predicate<? super User> predicate, Ordering<User> ordering);
}
