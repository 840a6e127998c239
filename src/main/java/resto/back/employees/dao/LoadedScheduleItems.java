/*
 * Employee schedule items served from the in-memory entity manager through the interval indexes
 * of LoadedEmployeeData.
 */
package resto.back.employees.dao;

import resto.back.employees.EmployeeScheduleItem;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;

@ServiceContext(RestoContexts.AEM)
public class LoadedScheduleItems extends LoadedEmployeeData<EmployeeScheduleItem> implements EmployeeScheduleItemDao {

    public LoadedScheduleItems(AbstractMemoryEntityManager entityManager) {
        super(EmployeeScheduleItem.class, entityManager);
    }
}
