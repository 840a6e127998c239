/*
 * Holds one dated column of an accounting report: the date is copied on construction, so later
 * changes to the caller's Date object do not reach it, and a map from account to amount that
 * callers fill through getBalance.
 */
package resto.back.reports;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.back.accounting.Account;
import resto.db.DataClass;
import resto.utils.DateUtils;

/**
 * Колонка для построения баланса/отчета о прибылях/убытках
 */
@DataClass
public class AccountingReportColumn {
    
    /** Дата колонки */
    private Date date;

    /** Числовые показатели в ячейках */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<Account, BigDecimal> balance;

    protected AccountingReportColumn() {
    }

    public AccountingReportColumn(Date date) {
        this.date = DateUtils.copyDate(date);
        this.balance = new HashMap<Account, BigDecimal>();
    }

    public Date getDate() {
        return date;
    }

    @org.jetbrains.annotations.NotNull
    public Map<Account, BigDecimal> getBalance() {
        // Returns the live map, so puts made by the caller change this column directly.
        return balance;
    }
}
