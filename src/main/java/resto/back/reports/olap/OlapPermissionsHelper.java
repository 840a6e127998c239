/*
 * Adds a department access filter to an OLAP request's filter map, based on the current session
 * user. A user with unrestricted department access gets a copy of the filters back unchanged. A
 * user limited to some departments gets an include-values filter over their department names plus
 * null. With no user at all, the added include filter holds no values. The input map itself is
 * never modified.
 */
package resto.back.reports.olap;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterIncludeValuesCriteria;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.front.User;
import resto.permissions.PermissionHelper;
import resto.utils.log4j.RestoLogger;

public class OlapPermissionsHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Проверяет имеет ли доступ текущий пользователь к отдельным департаментам из принимаемого запроса,
     * внедряя специальный фильтр доступа к отделам в параметры запроса.
     *
     * @param filters параметры запроса на получение данных по OLAP
     * @return обработанный набор данных с внедренным специальным фильтром, для отображения только заданых пользователю отделов, либо все данные, если пользователь имеет доступ ко всем
     */
    @NotNull
    public static Map<String, FilterCriteria<?>> applyDepartmentPermissionFilters(@Nullable Map<String, FilterCriteria<?>> filters) {
        // Copying into a LinkedHashMap keeps the caller's entry order and means the put below
        // never changes the caller's map; null input becomes an empty map.
        filters = filters == null ? new LinkedHashMap<String, FilterCriteria<?>>() : new LinkedHashMap<>(filters);

        User user = TerminalSessionImpl.getUserSafe();
        FilterCriteria<String> permissionFilterCriteria;

        if (user != null) {
            Set<DepartmentEntity> assignedToDepartments = user.getAssignedToDepartments();
            Set<DepartmentEntity> responsibilityDepartments = user.getResponsibilityDepartments();

            // A null set on either side is treated as access to all departments, so no permission
            // key is added at all.
            if (assignedToDepartments == null || responsibilityDepartments == null) {
                // у пользователя есть доступ ко всем департаментам - пропускаем фильтры как есть
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("User is responsible for all departments, passing request as is: %s '%s'(%s)", user.getId(), user.getName(), user.getCode()));
                }
                return filters;
            }

            // A HashSet merges names that appear in both the assigned and the responsibility sets,
            // and it accepts the null element added below.
            Collection<String> showDepartmentNames = new HashSet<>();
            showDepartmentNames.addAll(PermissionHelper.getNames(assignedToDepartments));
            showDepartmentNames.addAll(PermissionHelper.getNames(responsibilityDepartments));

            showDepartmentNames.add(null); // показываем данные, по которым отсутствует отдел

            // включаем для отображения только заданные департаменты (в том числе пустой)
            permissionFilterCriteria = new FilterIncludeValuesCriteria<>(showDepartmentNames);

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Applying department permission filter for user %s '%s'(%s): %s", user.getId(), user.getName(), user.getCode(), permissionFilterCriteria));
            }
        } else {
            permissionFilterCriteria = new FilterIncludeValuesCriteria<>(); // "deny all" фильтр по пустому набору значений - если не авторизовано - ничего не показываем
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Applying 'deny all' access filter for anonymous user: %s", permissionFilterCriteria));
            }
        }
        // put replaces any filter the caller sent under this same key, so a request cannot pass
        // its own department permission filter.
        filters.put("Department.PermissionFilter", permissionFilterCriteria);

        return filters;
    }

}
