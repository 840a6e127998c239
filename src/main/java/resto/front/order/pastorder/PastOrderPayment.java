/*
 * Holds one recorded payment of a past order as a plain data object: the payment type, the
 * accounting transaction type, the amount, the source and destination accounts with optional
 * counteragents, and the cashier and authorization data. It is created empty through the
 * no-argument constructor and filled through setters. Nothing here computes or checks a value, so
 * the required fields are only enforced wherever the validation annotations are applied.
 */
package resto.front.order.pastorder;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.User;
import resto.front.card.AuthData;
import resto.front.payment.PaymentType;

/**
 * Представляет платеж за товар/услугу/предоплату
 */
@DataClass
public class PastOrderPayment {

    /**
     * Starts as null even though it is marked required; the no-argument constructor leaves it
     * unset, so callers must assign it before the object is validated or read.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private PaymentType paymentType = null;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private TransactionType transactionType = null;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal sum = null;

    /**
     * Boxed so that null can stand for a payment whose fiscal status was never set, apart from
     * true or false.
     */
    private Boolean isFiscal;

    /**
     * Read and written through getAccountFrom and setAccountFrom, whose names differ from the
     * field name.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Account from;

    @Nullable
    private User counteragentFrom;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Account to;

    @Nullable
    private User counteragentTo;

    /**
     * Has no nullability annotation and stays null until setCashier is called.
     */
    private User cashier;

    private AuthData auth;

    @ConstructorWithoutArgs
    public PastOrderPayment() {
    }

    public void setPaymentType(@org.jetbrains.annotations.NotNull PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public @org.jetbrains.annotations.NotNull PaymentType getPaymentType() {
        return paymentType;
    }

    public void setSum(@org.jetbrains.annotations.NotNull BigDecimal sum) {
        this.sum = sum;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getSum() {
        return sum;
    }

    public void setTransactionType(@org.jetbrains.annotations.NotNull TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public @org.jetbrains.annotations.NotNull TransactionType getTransactionType() {
        return transactionType;
    }

    public void setIsFiscal(Boolean isFiscal) {
        this.isFiscal = isFiscal;
    }

    public Boolean getIsFiscal() {
        return isFiscal;
    }

    public Account getAccountFrom() {
        return from;
    }

    public void setAccountFrom(Account accountFrom) {
        from = accountFrom;
    }

    public Account getAccountTo() {
        return to;
    }

    public void setAccountTo(Account accountTo) {
        this.to = accountTo;
    }

    public @Nullable User getCounteragentFrom() {
        return counteragentFrom;
    }

    public void setCounteragentFrom(@Nullable User counteragentFrom) {
        this.counteragentFrom = counteragentFrom;
    }

    public @Nullable User getCounteragentTo() {
        return counteragentTo;
    }

    public void setCounteragentTo(@Nullable User counteragentTo) {
        this.counteragentTo = counteragentTo;
    }

    public User getCashier() {
        return cashier;
    }

    public void setCashier(User cashier) {
        this.cashier = cashier;
    }

    public AuthData getAuth() {
        return auth;
    }

    public void setAuth(AuthData auth) {
        this.auth = auth;
    }
}
