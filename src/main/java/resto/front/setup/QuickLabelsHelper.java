/*
 * Remote service named quickLabels that returns every quick-label layout not marked deleted,
 * grouped by department. Its lookups go through LoadedQuickLabelsDao.
 */
package resto.front.setup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.front.setup.dao.LoadedQuickLabelsDao;
import resto.rpc.RemoteService;

@RemoteService(name = "quickLabels")
public class QuickLabelsHelper {
    @Op
    public static Map<DepartmentEntity, List<QuickLabels>> getAllNotDeletedQuickLabels(@Arg("departmentList") @NotNull List<DepartmentEntity> departmentList) {
        Map<DepartmentEntity, List<QuickLabels>> result = new HashMap<>();
        // Each department gets an entry, even when its list is empty. A department listed twice
        // keeps the last list put for it.
        for (DepartmentEntity department : departmentList) {
            List<QuickLabels> quickLabelsList = getQuickLabelsForDepartmentNotDeleted(department);
            result.put(department, quickLabelsList);
        }
        return result;
    }

    public static List<QuickLabels> getQuickLabelsForDepartmentNotDeleted(@NotNull DepartmentEntity department) {
        LoadedQuickLabelsDao loadedQuickLabelsDao = RestoServiceLocator.get(LoadedQuickLabelsDao.class);
        // Unlike QuickLabels.getInstance, this returns every live layout for the department
        // whatever its section, and it never creates one.
        return loadedQuickLabelsDao.getQuickLabelsForDepartment(department).stream()
                .filter(quickLabels -> !quickLabels.isDeleted())
                .collect(Collectors.toList());
    }
}
