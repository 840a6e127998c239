/*
 * Answers user lookups by login, role, department, code and GLN from indexes kept by the in-memory
 * entity manager, and scans all users for arbitrary predicates. The constructor registers five
 * indexes with the manager, and each lookup reads the bucket for its key. Code lookups that must
 * be unique resolve ties by preferring users that are not deleted.
 */
package resto.back.employees.dao;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.front.Role;
import resto.front.User;
import resto.front.UserType;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IndexedView;
import resto.index.MultiIndexedView;
import resto.localization.generated.RestoServerResources;

public class LoadedUsers extends AbstractUsersDao {
    /**
     * Key for users whose assigned-department list is null; getUsersByDepartmentId maps a null id
     * to the same key so both sides agree.
     */
    private static final String NULL_DEPARTMENT_ID = Guid.EMPTY.toString();

    public LoadedUsers(AbstractMemoryEntityManager manager) {
        super(manager);
        // Field initializers run after super and before this body, so the index fields are already
        // built when they are handed to the manager.
        manager.addIndexedView(User.class, loginUserIndex);
        manager.addIndexedView(User.class, rolesUserIndex);
        manager.addIndexedView(User.class, codeUserIndex);
        manager.addIndexedView(User.class, glnUserIndex);
        manager.addIndexedView(User.class, departmentsUserIndex);
    }

    /**
     * Users keyed by login name with equality hashing; every user is indexed, with the id function
     * under natural order and the modified date under reversed natural order.
     */
    private final IndexedView<User, String, Date> loginUserIndex = new DefaultIndexedView<>("User_login", User::getLoginName, IndexHashingStrategy.EQUALITY,
            Predicates.alwaysTrue(),
            User.FUNCTION_ID, Ordering.natural(), PersistedEntity.FUNCTION_MODIFIED, Ordering.<Date>natural().reverse());

    /**
     * Each user is indexed under every role it holds. Identity hashing means a lookup matches only
     * the same Role instances that users hold, not equal copies; the filter keeps non-null,
     * non-deleted entries.
     */
    private final MultiIndexedView<User, Role, Guid, Guid> rolesUserIndex = new MultiIndexedView<>("User_role_notDeleted", User::getRoles, IndexHashingStrategy.IDENTITY,
            x -> x != null && !x.isDeleted(),
            Entity::getId,
            Ordering.<Guid> natural(), Entity::getId, Ordering.<Guid> natural());

    /**
     * A user with a null department list goes under NULL_DEPARTMENT_ID, while one with an empty
     * list yields no key and cannot be found by department at all.
     */
    private final MultiIndexedView<User, String, Guid, Guid> departmentsUserIndex = new MultiIndexedView<>("User_departments", user -> user.getAssignedToDepartments() != null ?
            user.getAssignedToDepartments().stream().map(d -> d.getDepartmentId()).collect(Collectors.toSet()) :
            Sets.newHashSet(NULL_DEPARTMENT_ID), IndexHashingStrategy.EQUALITY,
            x -> Objects.nonNull(x), Entity::getId,
            Ordering.<Guid> natural(), Entity::getId, Ordering.<Guid> natural());

    private final IndexedView<User, String, Date> codeUserIndex = new DefaultIndexedView<>("User_code", User::getCode, IndexHashingStrategy.EQUALITY,
            Predicates.alwaysTrue(),
            User.FUNCTION_ID, Ordering.natural(), PersistedEntity.FUNCTION_MODIFIED, Ordering.<Date>natural().reverse());
    /**
     * Only users with a non-null GLN that do not represent a store enter this index, so a store
     * user is never returned by getUserByGln.
     */
    private final IndexedView<User, String, Date> glnUserIndex = new DefaultIndexedView<>("User_gln", User::getGln, IndexHashingStrategy.EQUALITY,
            (user) -> user.getGln() != null && !user.isRepresentsStore(),
            User.FUNCTION_ID, Ordering.natural(), PersistedEntity.FUNCTION_MODIFIED, Ordering.<Date>natural().reverse(), true);


    @Nullable
    @Override
    public User getUserByLogin(String login, @NotNull Predicate<? super User> predicate) {
        return chooseFirst(loginUserIndex.getAll(login), predicate);
    }

    @NotNull
    @Override
    public Collection<User> getUsersByLogin(@NotNull final String login, @NotNull final Predicate<? super User> predicate) {
        return chooseAll(loginUserIndex.getAll(login), predicate);
    }

    @NotNull
    @Override
    public Set<User> getNotDeletedUsersByAnyRole(@NotNull Set<Role> roles) {
        // Copying into a HashSet drops duplicates and gives the caller a set separate from the
        // index.
        return new HashSet<>(rolesUserIndex.getAll(roles));
    }

    @NotNull
    @Override
    public Collection<User> getUsersByDepartmentId(@Nullable String departmentId) {
        if(departmentId == null)
            return departmentsUserIndex.getAll(NULL_DEPARTMENT_ID);
        return departmentsUserIndex.getAll(departmentId);
    }

    @Override
    @Nullable
    public User getUserByCode(String code) {
        return codeUserIndex.getUniqueElement(code);
    }

    @Nullable
    @Override
    public User getUserByCodeAndAnyTypes(String code, @NotNull UserType... types) {
        List<User> actualUsers = new ArrayList<>();
        List<User> deletedUsers = new ArrayList<>();

        codeUserIndex.getAll(code).stream()
            // Фильтруем по типу
            .filter(u -> u.isInstanceOfAnyType(types))
            // Разделяем вошедших в выборку на удаленных и актуальных пользователей
            .forEachOrdered((p) -> {
                if (p.isDeleted()) {
                    deletedUsers.add(p);
                } else {
                    actualUsers.add(p);
                }
            });

        //Выбираем результат: на первом месте по приоритету должны выбираться актуальные юзеры и лишь на 2-ом удаленные
        if (actualUsers.size() == 1) {
            // Example: one active and two deleted users share the code; the active one is
            // returned, and the deleted duplicates are never checked for uniqueness.
            return actualUsers.get(0);
        } else if (actualUsers.size() > 1) {
            // Two or more active matches are an error no matter how many deleted users also match.
            throw DisplayableException.message(RestoServerResources.UserCodeNotUnique, code)
                .format("One user expected for code=%s but %d found: %s", code, actualUsers.size(), actualUsers);
        } else if (deletedUsers.size() == 1) {
            return deletedUsers.get(0);
        } else if (deletedUsers.size() > 1) {
            throw DisplayableException.message(RestoServerResources.UserCodeNotUnique, code)
                .format("One user expected for code=%s but %d found: %s", code, deletedUsers.size(), deletedUsers);
        }

        // Reached only when no user of the requested types has this code.
        return null;
    }

    @Override
    @Nullable
    public User getUserByGln(String gln) {
        return glnUserIndex.getUniqueElement(gln);
    }

    @Override
    public Collection<User> getBy(Predicate<? super User> predicate, Ordering<User> ordering) {
        // sortedCopy walks the filtered view once and returns a new list, so the predicate runs
        // once per user here.
        return ordering.sortedCopy(getBy(predicate));
    }

    @Override
    public Collection<User> getBy(Predicate<? super User> predicate) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContextOrReadonlyContext();
        // Reads every user rather than an index, so the cost grows with the total number of users.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Collection<User> allUsers = em.getAll(User.class);

        // Collections2.filter returns a live view, not a copy: the predicate is re-evaluated on
        // every iteration, and size() walks the whole underlying collection.
        return Collections2.filter(allUsers, predicate);
    }
}
