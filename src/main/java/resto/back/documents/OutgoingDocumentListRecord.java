/*
 * Holds one row in a document list of outgoing invoices. It adds a store, revenue and expense
 * accounts, session and cash numbers, the document's total cost and two difference flags to an
 * editable list record. Number and flag fields declare their defaults through annotations.
 * totalCost starts at zero and is marked not-null, so getters can return it without a null check.
 */
package resto.back.documents;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import resto.back.accounting.Account;
import resto.back.store.Store;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;

/**
 * Запись в списке документов с исходящими накладными
 */
@DataClass
public class OutgoingDocumentListRecord extends EditableDocumentListRecord {

    /**
     * Has no declared default, so it stays null until it is set. The same holds for both accounts
     * below.
     */
    private Store store;
    private Account revenueAccount;
    private Account expenseAccount;

    /**
     * Номер смены
     */
    @DefaultNumber(0)
    private int sessionNumber;

    /**
     * Номер кассы
     */
    @DefaultNumber(0)
    private int cashNumber;

    /**
     * Себестоимость документа
     */
    @DefaultNumber(0)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal totalCost=BigDecimal.ZERO;

    /**
     * Флаг, что по документу есть отличия
     */
    @DefaultBool(false)
    private boolean hasDifference;

    /**
     * Признак расхождения по себестоимости документа
     */
    @DefaultBool(false)
    private boolean hasCostDifference;

    public int getSessionNumber() {
        return sessionNumber;
    }

    public void setSessionNumber(int sessionNumber) {
        this.sessionNumber = sessionNumber;
    }

    public int getCashNumber() {
        return cashNumber;
    }

    public void setCashNumber(int cashNumber) {
        this.cashNumber = cashNumber;
    }

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public Account getRevenueAccount() {
        return revenueAccount;
    }

    public void setRevenueAccount(Account revenueAccount) {
        this.revenueAccount = revenueAccount;
    }

    public Account getExpenseAccount() {
        return expenseAccount;
    }

    public void setExpenseAccount(Account expenseAccount) {
        this.expenseAccount = expenseAccount;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getTotalCost() {
        return totalCost;
    }

    /**
     * Callers must pass a non-null amount, because getTotalCost promises never to return null and
     * nothing here checks the argument.
     */
    public void setTotalCost(@org.jetbrains.annotations.NotNull BigDecimal totalCost) {
        this.totalCost = totalCost;
    }

    /**
     * Reports whether the document has any difference. Cost differences are tracked separately by
     * hasCostDifference.
     */
    public boolean isHasDifference() {
        return hasDifference;
    }

    public void setHasDifference(boolean hasDifference) {
        this.hasDifference = hasDifference;
    }

    public boolean isHasCostDifference() {
        return hasCostDifference;
    }

    public void setHasCostDifference(boolean hasCostDifference) {
        this.hasCostDifference = hasCostDifference;
    }
}
