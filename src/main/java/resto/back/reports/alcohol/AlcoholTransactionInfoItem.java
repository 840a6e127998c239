/*
 * Holds one operation on an alcohol product: its transaction type, product, date, optional
 * producer and supplier, and the quantities received (debit) and written off (credit). It is the
 * base of the journal row type, which adds document and account details. Values arrive either
 * through the full constructor or through the protected argument-free constructor followed by
 * setters.
 */
package resto.back.reports.alcohol;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.back.store.Product;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.math.Decimal;

/**
 * Класс, представляющий информацию об операции над алкоголем.
 * Базовый класс для журнала и отчета.
 */
@DataClass
public class AlcoholTransactionInfoItem {
    // Тип операции
    @NotNull
    private TransactionType transactionType;
    // товар
    @NotNull
    private Product product;
    // Пользователь, от которого пришло
    private User supplier;
    // Поступившее количество товара
    @NotNull
    private Decimal debitAmount = Decimal.ZERO;
    // Списание количество товара
    @NotNull
    private Decimal creditAmount = Decimal.ZERO;
    // производитель;
    @Nullable
    private User producer;
    // дата транзакции
    @NotNull
    private Date date;

    /**
     * Protected, so only subclasses and this package can create an empty instance; debitAmount and
     * creditAmount then keep their Decimal.ZERO defaults while every other field stays null until
     * set.
     */
    @ConstructorWithoutArgs
    protected AlcoholTransactionInfoItem() {
    }

    /**
     * The arguments replace the zero defaults for both amounts, so each side is recorded as
     * passed: debitAmount 5 with creditAmount Decimal.ZERO records 5 units received and none
     * written off. Producer may be null; supplier carries no nullability annotation and is stored
     * as given.
     */
    public AlcoholTransactionInfoItem(
                       @NotNull TransactionType transactionType, @NotNull Product product, @Nullable User producer,
                       User supplier, @NotNull Date date,
                       @NotNull Decimal debitAmount, @NotNull Decimal creditAmount) {
        this.transactionType = transactionType;
        this.product = product;
        this.producer = producer;
        this.supplier = supplier;
        // The date is stored through DateUtils.copyDate rather than as the argument itself.
        this.date = DateUtils.copyDate(date);
        this.debitAmount = debitAmount;
        this.creditAmount = creditAmount;
    }

    public @NotNull TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(@NotNull TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public @NotNull Product getProduct() {
        return product;
    }

    public void setProduct(@NotNull Product product) {
        this.product = product;
    }

    public User getSupplier() {
        return supplier;
    }

    public void setSupplier(User supplier) {
        this.supplier = supplier;
    }

    public @NotNull Decimal getDebitAmount() {
        return debitAmount;
    }

    public void setDebitAmount(@NotNull Decimal debitAmount) {
        this.debitAmount = debitAmount;
    }

    public @NotNull Decimal getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(@NotNull Decimal creditAmount) {
        this.creditAmount = creditAmount;
    }

    public @Nullable User getProducer() {
        return producer;
    }

    public void setProducer(@Nullable User producer) {
        this.producer = producer;
    }

    public @NotNull Date getDate() {
        return date;
    }

    public void setDate(@NotNull Date date) {
        // The setter goes through DateUtils.copyDateNotNull, unlike the constructor, which uses
        // DateUtils.copyDate; getDate returns the stored field.
        this.date = DateUtils.copyDateNotNull(date);
    }
}
