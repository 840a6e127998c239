/*
 * Supplies the account balances behind a profit and loss report, keyed by date, department and
 * conception. The constructor stores a projection and comparator pair for each of the three
 * dimensions, plus the department and conception filters and the list of dimensions to group by.
 * getData builds the grouping key from those pairs, asks AccountingBalanceSelectorPnL for balances
 * summed per account and limited to income and expense accounts, then hands the resulting map to
 * every registered post-processor in turn before returning it.
 */
package resto.back.reports.pnl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.accounting.AccountTypeGroup;
import resto.back.accounting.AccountingTransactionSpecification;
import resto.back.accounting.aggregation.TransactionAggregationStrategy;
import resto.back.accounting.dao.pnl.AccountingBalanceSelectorPnL;
import resto.back.accounting.dao.pnl.DateDepartmentConceptionStructure;
import resto.back.accounting.dao.pnl.PnLAccountingSelectorComparator;
import resto.back.accounting.dao.pnl.PnLSelectionType;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.hibernate.TypedProjection;
import resto.index.IntervalCriteria;
import resto.utils.collect.AmountMap;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ProfitAndLossDataSource {
    // The date projection and comparator are always applied; the department and conception pairs
    // are used only when compareOrder names that dimension.
    protected final TypedProjection<Date> dateProjection;
    protected final Comparator<? super Date> dateComparator;
    protected final TypedProjection<DepartmentEntity> departmentProjection;
    protected final Comparator<? super DepartmentEntity> departmentComparator;
    protected final TypedProjection<Conception> conceptionProjection;
    protected final Comparator<? super Conception> conceptionComparator;
    private Collection<DepartmentEntity> departments;
    private Collection<Conception> conceptions;
    // Decides which dimensions join the grouping key, and is passed as the comparator order as
    // given; getData calls contains on it, so it must not be null.
    private List<PnLSelectionType> compareOrder;
    // Created empty in the constructor, so addPostProcessor works at once; processors run in the
    // order they were added, all on the same map.
    private List<ProfitAndLossDataProcessor<DateDepartmentConceptionStructure>> postProcessors;
    // Passed straight through to the balance selector along with the department and conception
    // filters.
    private boolean includeNullConception;

    public ProfitAndLossDataSource(TypedProjection<Date> dateProjection, Comparator<? super Date> dateComparator,
                                   TypedProjection<DepartmentEntity> departmentProjection,
                                   Comparator<? super DepartmentEntity> departmentComparator,
                                   TypedProjection<Conception> conceptionProjection,
                                   Comparator<? super Conception> conceptionComparator,
                                   Collection<Conception> conceptions, Collection<DepartmentEntity> departments,
                                   List<PnLSelectionType> selection, boolean includeNullConception) {
        this.dateComparator = dateComparator;
        this.dateProjection = dateProjection;
        this.departmentComparator = departmentComparator;
        this.departmentProjection = departmentProjection;
        this.conceptionComparator = conceptionComparator;
        this.conceptionProjection = conceptionProjection;
        this.conceptions = conceptions;
        this.departments = departments;
        this.compareOrder = selection;
        this.includeNullConception = includeNullConception;
        this.postProcessors = new ArrayList<>();
    }

    public Collection<DepartmentEntity> getDepartments() {
        return departments;
    }

    public void setDepartments(Collection<DepartmentEntity> departments) {
        this.departments = departments;
    }

    public Collection<Conception> getConceptions() {
        return conceptions;
    }

    public void setConceptions(Collection<Conception> conceptions) {
        this.conceptions = conceptions;
    }

    public List<PnLSelectionType> getCompareOrder() {
        return compareOrder;
    }

    public void setCompareOrder(List<PnLSelectionType> compareOrder) {
        this.compareOrder = compareOrder;
    }

    // Example: with compareOrder holding only CONCEPTION, the department projection and comparator
    // are never set on the key builder, while date and conception are.
    public Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> getData(@NotNull IntervalCriteria<Date> dateCriteria) {
        PnLAccountingSelectorComparator keyAndComparator = new PnLAccountingSelectorComparator();
        keyAndComparator.setDateProjection(dateProjection);
        keyAndComparator.setDateComparator(dateComparator);
        if (compareOrder.contains(PnLSelectionType.DEPARTMENT)) {
            keyAndComparator.setDepartmentComparator(departmentComparator);
            keyAndComparator.setDepartmentProjection(departmentProjection);
        }
        if (compareOrder.contains(PnLSelectionType.CONCEPTION)) {
            keyAndComparator.setConceptionComparator(conceptionComparator);
            keyAndComparator.setConceptionProjection(conceptionProjection);
        }
        keyAndComparator.setComparatorOrder(compareOrder);

        Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> periodAmountMap = AccountingBalanceSelectorPnL.selectBalanceForDateDepartmentConception(
            dateCriteria, keyAndComparator, TransactionAggregationStrategy.SUM_BY_ACCOUNT,
            getAccountSpecification(), departments, conceptions, includeNullConception);

        // Each processor works on the same map that is returned, so later processors see changes
        // made by earlier ones.
        for (ProfitAndLossDataProcessor<DateDepartmentConceptionStructure> processor : postProcessors) {
            processor.process(periodAmountMap);
        }
        return periodAmountMap;
    }

    // Reads every account on each call and keeps those whose type group is INCOME_EXPENSES. The
    // returned predicate ignores the counteragent, product and direction arguments and tests only
    // the account against that list, which is fixed at the time of this call.
    public AccountingTransactionSpecification getAccountSpecification() {
        Collection<Account> earningsAccounts = new ArrayList<>();
        for (Account account : RestoServiceLocator.get(EntityManager.class).getAll(Account.class)) {
            if (account.getType().getGroup() ==
                AccountTypeGroup.INCOME_EXPENSES) {
                earningsAccounts.add(account);
            }
        }

        return (accountProperty, counteragentProperty, productProperty, direction) ->
            accountProperty.isIn(earningsAccounts);
    }

    public void addPostProcessor(ProfitAndLossDataProcessor<DateDepartmentConceptionStructure> postProcessor) {
        postProcessors.add(postProcessor);
    }

    // Uses the same INCOME_EXPENSES filter as getAccountSpecification but returns the account list
    // itself; static, so it needs no configured instance.
    public static Collection<Account> getPnLAccounts() {
        Collection<Account> earningsAccounts = new ArrayList<>();
        for (Account account : RestoServiceLocator.get(EntityManager.class).getAll(Account.class)) {
            if (account.getType().getGroup() ==
                AccountTypeGroup.INCOME_EXPENSES) {
                earningsAccounts.add(account);
            }
        }
        return earningsAccounts;
    }
}
