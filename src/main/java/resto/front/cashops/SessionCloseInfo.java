/*
 * Holds the outcome of closing a cash session: the close date, the book cash figure and the
 * parameters the user entered, plus a growing list of penalty or bonus transactions. The amount
 * getters mostly forward to the SessionCloseParameters. The cashier name falls back from the auth
 * data to the logged user and finally to a placeholder.
 */
package resto.front.cashops;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.back.employees.CounteragentTransaction;
import resto.db.DataClass;
import resto.utils.DateUtils;

/**
 * Информация о закрытии смены.
 */
@DataClass
public class SessionCloseInfo {

    public SessionCloseInfo(Date date, SessionCloseParameters closeParameters, BigDecimal bookCash) {
        this.date = DateUtils.copyDate(date);
        this.closeParameters = closeParameters;
        this.bookCash = bookCash;
    }

    protected SessionCloseInfo() {}

    public Date getDate() {
        return date;
    }

    public BigDecimal getBookCash() {
        return bookCash;
    }

    public SessionCloseParameters getCloseParameters() {
        return closeParameters;
    }

    /**
     * Reads through closeParameters with no null check, so it needs an instance built by the
     * public constructor with non-null parameters; getPriorCashRest has the same requirement.
     */
    public BigDecimal getCashTaking() {
        return closeParameters.getCashTaking();
    }

    public BigDecimal getCashRest() {
        return closeParameters.getCashRest();
    }

    @org.jetbrains.annotations.NotNull
    public List<CounteragentTransaction> getPenaltyOrBonuses() {
        return penaltyOrBonuses;
    }

    /**
     * Appends every element in order and keeps duplicates; the getter hands out this same live
     * list, so its callers see these additions.
     */
    public void addPenaltyOrBonuses(List<? extends CounteragentTransaction> newPenaltyOrBonuses) {
        penaltyOrBonuses.addAll(newPenaltyOrBonuses);
    }

    public BigDecimal getCorrectionAmount() {
        return getCashRest().subtract(bookCash.subtract(getCashTaking()));
    }

    public BigDecimal getPriorCashRest() {
        return closeParameters.getCashRestPrior();
    }

    public String getCashierName() {
        // Only the protected constructor can leave closeParameters, its auth or its user null. The
        // public SessionCloseParameters constructor rejects a null auth, so for instances it
        // builds the auth text always wins and "?" is never reached.
        if (closeParameters != null) {
            if (closeParameters.getAuth() != null) {
                return closeParameters.getAuth().getInfoText();
            } else if (closeParameters.getLoggedUser() != null) {
                return closeParameters.getLoggedUser().getName();
            }
        }
        return "?";
    }

    /**
     * Дата закрытия смены.
     */
    private Date date;
    /**
     * Балансовая сумма наличных расчетов в день закрытия смены.
     */
    private BigDecimal bookCash = null;
    /**
     * Введенные пользователем при закрытии параметры.
     */
    private SessionCloseParameters closeParameters;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<CounteragentTransaction> penaltyOrBonuses = new ArrayList<CounteragentTransaction>();
}
