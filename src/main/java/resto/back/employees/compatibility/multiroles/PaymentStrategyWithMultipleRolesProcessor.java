/*
 * Adjusts payment strategies received on import to the chain. isReplicatable lets a strategy
 * through only while none of the employee's strategies in the PaymentTable has specification
 * items. Before a strategy whose specification lacks a main role is saved, the employee's main
 * role is written into the specification. The same role then goes onto every loaded schedule item
 * and attendance entry of that employee inside the strategy's date range, and each one is saved
 * through mergeSaveOrUpdate. A strategy that already has a main role is only logged.
 */
package resto.back.employees.compatibility.multiroles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.employees.EmployeeIntervalEntry;
import resto.back.employees.PaymentStrategy;
import resto.back.employees.PaymentTable;
import resto.back.employees.dao.EmployeeDataDao;
import resto.back.employees.dao.LoadedAttendanceEntries;
import resto.back.employees.dao.LoadedScheduleItems;
import resto.core.RestoServiceLocator;
import resto.front.Role;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.utils.log4j.RestoLogger;

/**
 * На cloud при импорте обрабатываем поле 'Специфика' графика.
 * Если в специфике не указана главная роль, то проставляем в неё главную роль сотрудника.
 * Если же главная роль в специфике есть, то ничего не меняем.
 */
public class PaymentStrategyWithMultipleRolesProcessor extends AbstractDataProcessor<PaymentStrategy> {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    private final PaymentTable paymentTable;


    protected PaymentStrategyWithMultipleRolesProcessor(@NotNull PaymentTable paymentTable) {
        super(PaymentStrategy.class);
        this.paymentTable = paymentTable;
    }

    @Override
    public String getChangeId() {
        return "PaymentStrategyWithMultipleRolesProcessor";
    }

    //реплицируем, только если у всех графиков сотрудника нет специфики
    @Override
    public boolean isReplicatable(@NotNull PaymentStrategy entity) {
        // allMatch on an empty result returns true, so an employee for whom the table holds no
        // strategies always passes.
        return paymentTable.getAll(entity.getEmployee()).stream().
                allMatch(ps -> ps.getSpecification().getItems().isEmpty());
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull PaymentStrategy entity, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            if (entity.getSpecification().getMainRole() == null) {
                User employee = entity.getEmployee();
                Role role = employee.getMainRole();
                if (role == null) {
                    // Throwing here stops the save before the specification or any entry has been
                    // changed.
                    throw RestoException.format("The main role is not specified for employee %s.", employee);
                }
                //главная роль сохраняется в спецификацию графика
                //а затем проставляется в записи;
                entity.getSpecification().setMainRole(role);
                List<EmployeeDataDao<?>> daos = new ArrayList<EmployeeDataDao<?>>(2) ;
                daos.add(RestoServiceLocator.get(LoadedScheduleItems.class));
                daos.add(RestoServiceLocator.get(LoadedAttendanceEntries.class));

                for (EmployeeDataDao<?> dao : daos) {
                    // The criteria are built from dateFrom and dateTo with the flags false and
                    // true. The result is copied into a new list, so the loop below walks a
                    // snapshot and not the dao's own result while entries are being saved.
                    Collection<? extends EmployeeIntervalEntry> entries = new ArrayList<EmployeeIntervalEntry>(
                            dao.getAllByDateFrom(employee, new IntervalCriteria(entity.getDateFrom(), false,
                                    entity.getDateTo(), true))
                    );

                    //ставим текущую главную роль пользователя
                    for (EmployeeIntervalEntry entry : entries) {
                        entry.setRole(role);
                        // Each entry is saved on its own as soon as its role is set, and entries
                        // that already held a different role are overwritten too.
                        entry.mergeSaveOrUpdate();
                    }
                }
            } else {
                LOG.warn.format("A payment strategy has been received from an old RMS that somehow has the main role set in its specification: %s", entity);
            }
        }
        // The base hook runs in every case, including export and strategies that were left
        // untouched.
        super.beforeEntitySavingOrUpdating(entity, replicationContext);
    }
}
