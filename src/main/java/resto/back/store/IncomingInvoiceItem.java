/*
 * Persists one line of an incoming invoice. On top of the inherited line data it adds
 * extra-expense amounts and their VAT, a flag marking the line itself as an extra expense, a
 * position number and a producer. Construction hands the core values to the base class and then
 * recomputes the price without VAT. The rest is nullable state read and written through accessors.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.producer.WithProducer;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.Updatable;
import resto.front.User;

/**
 * Элемент документа поступления (приходной накладной)
 */
@Entity
@Access(AccessType.FIELD)
public class IncomingInvoiceItem
    extends AbstractInvoiceItem<IncomingInvoice> implements WithProducer
{
    /**
     * Дополнительные расходы
     */
    @Updatable
    @DefaultNull
    private @Nullable BigDecimal additionalExpenses;

    /**
     * НДС с дополнительных расходов
     */
    @Updatable
    @DefaultNull
    private @Nullable BigDecimal additionalExpensesNds;

    /**
     * Является ли позиция накладной дополнительными расходами
     */
    @Updatable
    @DefaultBool(false)
    private boolean isAdditionalExpense;

    /**
     * Порядковый номер позиции в документе
     */
    @DefaultNull
    private @Nullable Integer orderNum;

    /**
     * Производитель
     */
    @DefaultNull
    @Type(type="resto.db.hibernate.type.ReferenceEntityType")
    private @Nullable User producer;

    /**
     * Код товара поставщика
     */
    @Deprecated
    private String supCode = "";

    /**
     * Название товара у поставщика
     */
    @Deprecated
    private String supProductName = "";

    /**
     * JPA entities need a no-argument constructor. The persistence layer fills the fields in after
     * this runs.
     */
    @ConstructorWithoutArgs(publicInSharp=true)
    protected IncomingInvoiceItem()
    {
        super();
        // Публичный конструктор в Шарпе
    }
    
    public IncomingInvoiceItem(@NotNull IncomingInvoice invoice, int num, @NotNull Product product,
            Store store, @NotNull BigDecimal price, @NotNull BigDecimal amount, @Nullable BigDecimal sum,
            @Nullable MeasureUnit priceMeasureUnit, @Nullable MeasureUnit amountMeasureUnit) 
    {
        // Shorter form that passes a null containerId to the full constructor.
        this(invoice, num, product, store, price, amount, sum, priceMeasureUnit, amountMeasureUnit, null);
    }

    public IncomingInvoiceItem(@NotNull IncomingInvoice invoice, int num, @NotNull Product product,
            Store store, @NotNull BigDecimal price, @NotNull BigDecimal amount, @Nullable BigDecimal sum,
            @Nullable MeasureUnit priceMeasureUnit, @Nullable MeasureUnit amountMeasureUnit, @Nullable Guid containerId) 
    {
        // The invoice goes last to the base constructor, although it comes first in this
        // constructor's parameters.
        super(num, product, store, price, amount, sum, priceMeasureUnit, amountMeasureUnit, containerId, invoice);
        // Runs after super, so the price, amount and sum given above are already in place when the
        // price without VAT is recomputed.
        recomputeAndUpdatePriceWithoutNds();
        // Checked only when assertions are enabled, and only after the base constructor has
        // already received the invoice.
        assert invoice != null;
    }
    
    @Nullable
    public Integer getOrderNum() {
        // Null means no position number has been set.
        return orderNum;
    }

    public void setOrderNum(@Nullable Integer orderNum) {
        this.orderNum = orderNum;
    }
    
    @Override
    @Nullable
    public User getProducer() {
        return producer;
    }

    @Override
    public void setProducer(@Nullable User producer) {
        // The producer is persisted through a custom Hibernate reference type. Null means no
        // producer.
        this.producer = producer;        
    }

    @Nullable
    public BigDecimal getAdditionalExpenses() {
        return additionalExpenses;
    }

    public void setAdditionalExpenses(@Nullable BigDecimal additionalExpenses) {
        // Null means no additional expenses are recorded for this line.
        this.additionalExpenses = additionalExpenses;
    }

    @Nullable
    public BigDecimal getAdditionalExpensesNds() {
        return additionalExpensesNds;
    }

    public void setAdditionalExpensesNds(@Nullable BigDecimal additionalExpensesNds) {
        // Null means no VAT on additional expenses is recorded.
        this.additionalExpensesNds = additionalExpensesNds;
    }

    public boolean isAdditionalExpense() {
        return isAdditionalExpense;
    }

    /**
     * The setter is named setIsAdditionalExpense, while the getter is isAdditionalExpense.
     */
    public void setIsAdditionalExpense(boolean value) {
        this.isAdditionalExpense = value;
    }

}
