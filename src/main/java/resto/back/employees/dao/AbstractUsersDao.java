/*
 * Looks up users for the employee DAOs and picks the most recently modified user when several
 * match. Subclasses share the EntityManager given to the constructor, and the static helpers order
 * users through one comparator. That comparator puts the latest `modified` value first and users
 * without one last. One exception: the taxpayer search takes its EntityManager from
 * RestoServiceLocator, filters the not-deleted users in memory, and returns a set in no particular
 * order. The card and PIN helpers turn credential values into hashes, or into null when there is
 * nothing to hash.
 */
package resto.back.employees.dao;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.front.User;
import resto.utils.Functions;
import resto.utils.HashUtils;

public abstract class AbstractUsersDao implements UsersDao {

    /**
     * Set once by the subclass constructor and used by the instance lookups below.
     */
    protected final EntityManager entityManager;


    @Override
    @NotNull
    public Set<User> searchByInnAndKpp(@NotNull String taxpayerIdNumber, @Nullable final String accountingReasonCode) {
        // This local variable shadows the field, so the search uses the EntityManager registered
        // in RestoServiceLocator rather than the injected one.
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final List<User> users = entityManager.getAllNotDeletedCopy(User.class);
        final Set<User> innUsers = users
                .stream()
                .filter(user -> Objects.equals(user.getTaxpayerIdNumber(), taxpayerIdNumber))
                .collect(Collectors.toSet());
        // A null reason code means filter by taxpayer number only; otherwise both values must
        // match, compared null-safely.
        if (accountingReasonCode == null) {
            return innUsers;
        } else {
            return innUsers
                    .stream()
                    .filter(user -> Objects.equals(user.getAccountingReasonCode(), accountingReasonCode))
                    .collect(Collectors.toSet());
        }
    }

    protected AbstractUsersDao(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Orders by `modified`, newest first, and users whose `modified` is null go to the end. With
     * t1 < t2, the input [t1, null, t2] sorts to [t2, t1, null].
     */
    private static final Ordering<PersistedEntity> USER_COMPARATOR =
            Ordering.natural().nullsFirst().onResultOf(PersistedEntity.FUNCTION_MODIFIED).reverse();

    /**
     * Возвращает пользователя из коллекции, удовлетворяющего условию predicate и имеющего
     * при этом максимальную дату в поле modified.
     *
     * @param items           коллекция пользователей
     * @param predicate       условие ограничения
     * @return искомый пользователь или null
     */
    @Nullable
    public static User chooseFirst(Collection<User> items, Predicate<? super User> predicate) {
        // Sorting a copy leaves the caller's collection in its original order.
        List<User> userList = Lists.newArrayList(items);
        Collections.sort(userList, USER_COMPARATOR);
        return Functions.chooseFirst(userList, predicate);
    }

    /**
     * Выбирает из коллекции всех пользователей, удовлетворящих условию predicate,
     * отсортированных по убыванию даты в поле modified.
     *
     * @param users           коллекция пользователей
     * @param predicate       условие ограничения
     * @return коллекция пользователей
     */
    @NotNull
    public static Collection<User> chooseAll(@NotNull Collection<User> users, @NotNull Predicate<? super User> predicate) {
        // Filtering happens before sorting, so only matching users are sorted. The result is a new
        // list; empty input gives an empty list.
        return users.stream()
            .filter(predicate::apply)
            .sorted(USER_COMPARATOR)
            .collect(Collectors.toList());
    }

    @Override
    @Nullable
    public User getByFranchiseOuterEntityId(@NotNull Guid id) {
        // `equals` is called on the non-null id, so users with no represented franchise id simply
        // don't match. If several users match, the most recently modified one is returned.
        return chooseFirst(entityManager.getAll(User.class), user ->
                id.equals(user.getRepresentedFranchiseOuterEntityId()));
    }

    /**
     * Возвращает хеш карты пользователя
     *
     * @param user пользователь
     * @return хеш, если в карте есть код, или null
     */
    protected static String getUserCardHash(User user) {
        // Returns null when the user has no auth card or the card has no slip.
        if (user.getAuthCard() != null && user.getAuthCard().getSlip() != null) {
            return HashUtils.sha1Hash(user.getAuthCard().getSlip());
        } else {
            return null;
        }
    }

    /**
     * Возвращает хеш пин-кода пользователя
     *
     * @param user пользователь
     * @return хеш, если в пин-коде есть код, или null
     */
    protected static String getUserPinHash(User user) {
        // Returns null for a user without a PIN.
        return user.getPin() != null ? HashUtils.sha1Hash(user.getPin()) : null;
    }
}
