/*
 * Filters employee interval entries by two departments, the main one and the salary one. On import
 * onto the chain, a missing main department is first filled from the replication source, and the
 * salary department is restored. The base class then decides the action. For database queries,
 * getDepartmentsCriterion builds a restriction matching either department. clipDepartments applies
 * the same either-department rule in memory.
 */
package resto.replication.processor;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.employees.EmployeeHelper;
import resto.back.employees.EmployeeIntervalEntry;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.PropertyValuesAllowedRaw;
import resto.db.hibernate.RestrictionUtils;
import resto.replication.ReplicationContext;
import resto.utils.log4j.RestoLogger;

/**
 * Фильтр интервалов сотрудников по отделам: учитывает основной отдел и отдел для расчёта зарплаты.
 * При импорте на Чейн записям без отдела проставляется отдел источника репликации.
 */
public class EmployeeIntervalEntryDepartmentsProcessor
    extends AbstractDepartmentableFilter<EmployeeIntervalEntry>
{
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final PropertyValuesAllowedRaw<DepartmentEntity> EIE_DEPARTMENT_MAIN = PropertyValuesAllowedRaw.ofOptionalProperty(EmployeeIntervalEntry.DEPARTMENT);
    private static final PropertyValuesAllowedRaw<DepartmentEntity> EIE_DEPARTMENT_SALARY = PropertyValuesAllowedRaw.ofOptionalProperty(EmployeeIntervalEntry.SALARY_DEPARTMENT);

    public EmployeeIntervalEntryDepartmentsProcessor() {
        super(EmployeeIntervalEntry.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull final EmployeeIntervalEntry entry, final ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // The fallback department is the RMS department of the source side of the context's
            // source-target pair.
            DepartmentEntity rmsDepartment = replicationContext.getSourceTargetPair().getSource().getRmsDepartment();
            if (entry.getDepartmentNullable() == null) {
                entry.setDepartment(rmsDepartment);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Restoring department for entry %s: %s", entry, rmsDepartment));
                }
            }
            // This runs for every imported entry, after the main department may have been filled,
            // whether or not a department was missing.
            EmployeeHelper.restoreSalaryDepartment(entry);
        }
        return super.processReplicatable(entry, replicationContext);
    }

    @Override
    @Nullable
    public Criterion getDepartmentsCriterion(@NotNull Class<?> replicatedClass, @NotNull Collection<DepartmentEntity> departments) {
        // Проверим, не отключен ли функционал в свойствах сервера
        if (!RestoServiceLocator.get(RestoProperties.class).isDbDepartmentCriterionEnabled()) {
            // Null means this filter adds no department restriction to the query.
            return null;
        }

        // Нет отделов - нет подходящих записей
        if (departments.isEmpty()) {
            // An empty department collection produces a criterion that matches no rows rather than
            // an empty IN list.
            return RestrictionUtils.FALSE_CRITERION;
        }

        // Каждый отдел передаётся в запрос дважды (основной отдел и отдел для зарплаты);
        // если параметров слишком много, записи в БД по отделам не ограничиваются.
        int maxParamsCount = RestoServiceLocator.get(RestoProperties.class).getSqlServerMaxQueryParamsCount()
                             - 10; // запас под остальные параметры запроса
        // For example, a limit of 2100 gives 2090 usable parameters. Then 1045 departments need
        // 2090 and still get IN lists, while 1046 need 2092 and get TRUE, so no entries are
        // excluded in the query.
        if (departments.size() * 2 > maxParamsCount) {
            return RestrictionUtils.TRUE_CRITERION;
        }

        List<Criterion> criterions = Lists.newArrayList();
        criterions.add(EIE_DEPARTMENT_MAIN.isIn(departments));
        criterions.add(EIE_DEPARTMENT_SALARY.isIn(departments));
        // The two IN conditions are joined with OR, so a row matches if either its main or its
        // salary department is in the collection.
        return HibernateUtil.or(criterions);
    }

    @Override
    @Nullable
    public Collection<? extends DepartmentEntity> getDepartments(EmployeeIntervalEntry entry) {
        // The main department comes first and the salary department second.
        return Arrays.asList(entry.getDepartment(), entry.getSalaryDepartment());
    }

    @Override
    @NotNull
    public EntityReplicationAction clipDepartments(@NotNull final EmployeeIntervalEntry entry, final Collection<Guid> targetDepartmentIds) {
        // The check short-circuits: if the main department is a target, the salary department is
        // not read. Entries matching neither are sent as deleted.
        return targetDepartmentIds.contains(entry.getDepartment().getId()) || targetDepartmentIds.contains(entry.getSalaryDepartment().getId())
               ? EntityReplicationAction.REPLICATE
               : EntityReplicationAction.REPLICATE_AS_DELETED;
    }
}
