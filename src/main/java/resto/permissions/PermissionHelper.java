package resto.permissions;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.back.accounting.Account;
import resto.back.store.Store;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.Departmentable;
import resto.chain.corporation.MultiDepartmentable;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.Guid;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerErrors;
import resto.utils.Named;
import resto.utils.log4j.RestoLogger;

public class PermissionHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static String getJS(PermissionOwner permissionOwner) {
        StringBuilder r = new StringBuilder();
        r.append("{");

        for (Permission p : Permission.values()) {
            r.append(camelize(p.name())).append(": ").append(permissionOwner.hasPermission(p)).append(", ");
        }

        if (Permission.values().length != 0) r.setLength(r.length() - 2);

        r.append("}");

        return r.toString();
    }

    public static String camelize(String s) {
        StringBuilder r = new StringBuilder(s.length());

        boolean firstLetterOfWord = false;

        for (char c : s.toCharArray()) {
            if (firstLetterOfWord) {
                r.append(Character.toUpperCase(c));
                firstLetterOfWord = false;
            } else if (c == '_') {
                firstLetterOfWord = true;
            } else {
                r.append(Character.toLowerCase(c));
            }
        }

        return r.toString();
    }

    public final static Function<Permission, String> PERMISSION_STRING_FUNCTION =
            new Function<Permission, String>() {
                @Override
                public String apply(Permission p) {
                    return p.getCode() + " " + LocalizationUtil.getEnumName(p);
                }
            };

    public static void checkPermission(Permission permission) {
        if (!TerminalSessionImpl.checkPermission(permission)) {
            String msg = PERMISSION_STRING_FUNCTION.apply(permission);
            throw new DisplayableException(LocalizationUtil.getMessage(RestoServerErrors.Permission_Denied_Access) + "\n" + msg);
        }
    }

    public static void checkResponsibilityAndPermissions(
            @Nullable final Set<Permission> permissions,
            @Nullable final Set<DepartmentEntity> departments,
            @Nullable final Set<Account> accounts)
    {
        checkResponsibilityAndPermissions(false, false, permissions, departments, accounts);
    }

    /**
     * Проверяет доступность разрешений и учетных записей.
     * Если недоступны - кидает исключение.
     *
     * Список разрешений и списко счетов проверяется всегда на принадлежность
     * списку достепных текущему пользователю.
     *
     * Список отделений проверяется разными способами:
     * <ul>
     *     <li>
     *         Если allowAssigned == false (по умолчанию), то проверяется
     *         на принадлежность отделениям, за которые пользователь отвечает.
     *     </li>
     *     <li>
     *         Если allowAssigned == true, то проверяется на принадлежность объединению отделений, за которые пользователь следит и за которые отвечает.
     *     </li>
     * </ul>
     *
     * @param allowAssigned         нужно ли использовать также "отделения, за которые пользователь следит" (true) или только "отделения, за которые пользователь отвечает" (false).
     * @param strictDepartmentCheck запрещать ли доступ, если список отделений не задан.
     * @param permissions           список разрешений для проверки.
     * @param departments           список отделений для проверки.
     * @param accounts              список счетов для проверки.
     */
    public static void checkResponsibilityAndPermissions(
            final boolean allowAssigned,
            final boolean strictDepartmentCheck,
            @Nullable final Collection<Permission> permissions,
            @Nullable final Set<DepartmentEntity> departments,
            @Nullable final Set<Account> accounts)
    {
        final User user = TerminalSessionImpl.getUserSafe();
        if (user == null) {
            throw DisplayableException.error(RestoServerErrors.Permission_Denied_Unauthorized);
        } else if (user.isAdministrator()){
            return;
        }
        final String message = RestoServiceLocator.get(RestoExecutor.class).execNow(() ->
        {
            Map<LocalizedMessages, Iterable<String>> deniedMap = Maps.newLinkedHashMap();
            // Разрешения.
            if (permissions != null) {
                Iterable<String> deniedPermissions =
                        Iterables.transform(Iterables.filter(permissions, Predicates.not(user.createAllowedPermissionPredicate())), PERMISSION_STRING_FUNCTION);
                deniedMap.put(RestoServerErrors.Permission_missed_list, deniedPermissions);
            }
            // Отделения.
            Set<DepartmentEntity> userDepartment = allowAssigned ? getPermittedDepartments(user) : user.getResponsibilityDepartments();

            if (userDepartment != null) {
                if (departments == null) {
                    if (strictDepartmentCheck) {
                        deniedMap.put(RestoServerErrors.Permission_denied_departments_all, null);
                    }
                } else {
                    Sets.SetView<DepartmentEntity> deniedDepartments = Sets.difference(departments, userDepartment);
                    deniedMap.put(RestoServerErrors.Permission_denied_departments_list, Iterables.transform(deniedDepartments, Named.FUNCTION_NAME));
                }
            }
            // Учетные записи.
            if (accounts != null) {
                Predicate<Account> p = new Predicate<Account>() {
                    @Override
                    public boolean apply(Account input) {
                        Set<User> responsibleUsers = input.getResponsibleUsers();
                        return responsibleUsers.isEmpty() || responsibleUsers.contains(user);
                    }
                };
                Iterable<Account> deniedAccounts = Iterables.filter(accounts, Predicates.not(p));
                deniedMap.put(RestoServerErrors.Permission_denied_accounts_list, Iterables.transform(deniedAccounts, Named.FUNCTION_NAME));
            }
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<LocalizedMessages, Iterable<String>> entry : deniedMap.entrySet()) {
                Iterable<String> entryValue = entry.getValue();
                if (entryValue != null && !Iterables.isEmpty(entryValue)) {
                    sb.append('\n').append(LocalizationUtil.getMessage(entry.getKey(), Joiner.on(", ").join(entryValue)));
                }
            }
            String msg = sb.toString();
            return StringUtils.hasText(msg) ? (LocalizationUtil.getMessage(RestoServerErrors.Permission_Denied_Access) + msg) : "";
        });
        if (StringUtils.hasText(message)) {
            throw new DisplayableException(message);
        }
    }

    /**
     * Возвращает элементы коллекции за которые текущая сессия ответственная.
     * <ul>
     *     <li>если текущего пользователя нет, то вернется тот же список.</li>
     *     <li>если список null, то вернется null.</li>
     *     <li>если у пользователя нет ограничений по отделениям, то вернется тот же список.</li>
     *     <li>если у элемента коллекции нет информации об отделении (null), то элемент попадает в список.</li>
     *     <li>если указанное значение коллекции является реализацией {@code Store}, то в список попадет элемент, если принадлежность соотвествует одному из департаментов текущего пользователя.</li>
     * </ul>
     * Учитываются следующие поля:<br>
     * <ul>
     *     <li>{@code Departmentable#department}</li>
     *     <li>{@code MultiDepartmentable#departments}</li>
     *     <li>{@code DepartmentEntity#guid} по приведение к {@code Store#getDepartment()}</li>
     * </ul>
     *
     * @param values коллекция, которую фильтруем.
     * @return возвращает коллекцию элементов которые попадают в текущие ограничения.
     */
    @Nullable
    @Contract("null -> null")
    @SuppressWarnings("unchecked")
    public static <E> Collection<E> filterDepartmentEntities(@Nullable final Collection<E> values) {
        final User user = TerminalSessionImpl.getUserSafe();
        if (user == null || values == null) return values;

        final Collection<DepartmentEntity> entityDepartments = getPermittedDepartments(user);
        if (entityDepartments == null) return values;

        final Collection<Guid> entityDepartmentIds = new HashSet<Guid>(Collections2.transform(entityDepartments, Entity.FUNCTION_ID));

        return Collections2.filter(values, new Predicate<E>() {
            @Override
            public boolean apply(@Nullable E input) {
                if (input == null) {
                    return true;
                } else if (input instanceof Departmentable) {
                    DepartmentEntity department = ((Departmentable) input).getDepartment();
                    return department == null || entityDepartmentIds.contains(department.getId());
                } else if (input instanceof MultiDepartmentable) {
                    Set<DepartmentEntity> departments = ((MultiDepartmentable) input).getDepartments();
                    if (departments == null) {
                        return true;
                    }
                    for (DepartmentEntity department : departments) {
                        if (department != null && entityDepartmentIds.contains(department.getId())) {
                            return true;
                        }
                    }
                    return false;
                } else if (input instanceof Store) {
                    return entityDepartmentIds.contains(((Store) input).getDepartment().getId());
                } else if (input instanceof DepartmentEntity) {
                    return entityDepartmentIds.contains(((DepartmentEntity) input).getId());
                }
                return true;
            }
        });
    }

    /**
     * Возвращает объединение множеств отделений, за которые следит пользователь, и тех, за которые пользователь отвечает.
     * Если пользователь не задан или один из списков недоступен, будет возвращен null.
     *
     * @param user пользователь источник данных
     * @return множество разрешенных отделений или null.
     */
    @Nullable
    private static Set<DepartmentEntity> getPermittedDepartments(@Nullable User user) {
        if (user != null && user.getAssignedToDepartments() != null && user.getResponsibilityDepartments() != null) {
            Set<DepartmentEntity> result = new HashSet<DepartmentEntity>(user.getAssignedToDepartments());
            result.addAll(user.getResponsibilityDepartments());

            return result;
        } else {
            return null;
        }
    }

    public static Collection<String> getNames(Collection<DepartmentEntity> departmentEntities){
        return Collections2.transform(departmentEntities, new Function<DepartmentEntity, String>() {
            @Nullable
            @Override
            public String apply(@Nullable DepartmentEntity input) {
                return ((CorporatedEntity) input).getName();
            }
        });
    }

}
