/*
 * Rejects an accounting transaction whose date falls inside the closed period of any of its
 * departments, unless this instance's flag turns the check off. assertNotInClosedPeriod reads the
 * flag first. If the check is on, getClosedDepartments filters the transaction's departments by
 * the transaction date. Each matching department becomes a localized line with its name and
 * formatted close date, and all lines go into one DisplayableException. The flag is plain mutable
 * state, and execWithDisabledPeriodCheck sets it only for the duration of one block.
 */
package resto.back.accounting;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.chain.corporation.DepartmentEntity;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;
import resto.validate.SimpleValidationInfo;

/**
 * Проверка транзакции на принадлежность закрытым периодам.
 */
public class AccountingTransactionPeriodChecker {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private boolean periodCheckDisabled;

    public boolean isPeriodCheckDisabled() {
        return periodCheckDisabled;
    }

    public void setPeriodCheckDisabled(boolean periodCheckDisabled) {
        this.periodCheckDisabled = periodCheckDisabled;
    }

    /**
     * Nested calls are handled. If the check is already disabled, the runnable runs without
     * touching the flag, so an inner call cannot re-enable the check under an outer one. The outer
     * call resets the flag to false in finally, even when the runnable throws.
     */
    public void execWithDisabledPeriodCheck(Runnable runnable) {
        if (periodCheckDisabled) {
            runnable.run();
        } else {
            periodCheckDisabled = true;
            try {
                runnable.run();
            } finally {
                periodCheckDisabled = false;
            }
        }
    }

    /**
     * Returns normally when the check is disabled or no department is closed. Otherwise it throws
     * once, listing every closed department rather than only the first.
     */
    public void assertNotInClosedPeriod(AccountingTransaction transaction) throws DisplayableException {
        if (isPeriodCheckDisabled()) {
            LOG.trace("Period check disabled. Transaction closed period check skipped.");
            return;
        }
        ImmutableCollection<DepartmentEntity> closedDepartments = getClosedDepartments(transaction);
        if (closedDepartments.isEmpty()) return;
        Collection<String> departmentInfos = Lists.newArrayList();
        for (DepartmentEntity dep : closedDepartments) {
            departmentInfos.add(LocalizationUtil.getMessage(RestoServerResources.Accounting_period_close_date,
                    dep.getName(), DateUtils.DATETIME_FORMAT.format(dep.getPeriodCloseDate())));
        }
        SimpleValidationInfo validationInfo = new SimpleValidationInfo();
        // The per-department lines are passed together with a headline message that names the
        // declined transaction.
        validationInfo.tryAddErrors(departmentInfos, LocalizationUtil.getMessage(
                RestoServerResources.Accounting_period_closed_transaction_declined, transaction));
        throw new DisplayableException(validationInfo.getErrors());
    }

    /**
     * Results keep the order of transaction.getDepartments(). A transaction with no departments
     * yields an empty list, which assertNotInClosedPeriod accepts.
     */
    @NotNull
    static ImmutableCollection<DepartmentEntity> getClosedDepartments(@NotNull AccountingTransaction transaction) {
        ImmutableList.Builder<DepartmentEntity> result = ImmutableList.builder();
        for (DepartmentEntity dep : transaction.getDepartments()) {
            if (dep.isDateInClosedPeriod(transaction.getDate())) {
                result.add(dep);
            }
        }
        return result.build();
    }
}
