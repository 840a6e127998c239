/*
 * One row of the store operations report, carrying money and quantity measures on top of the base
 * item's keys. Every measure starts at zero, so add, which merges another row into this one, and
 * negate, which flips signs, never meet a null. Stores passed to setStore accumulate in a list
 * rather than replacing each other.
 */
package resto.back.reports.store_operations;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Store;
import resto.db.DataClass;

/**
 * ДанныеМоделиОтчетаПоОперациямНаСкладах
 */
@DataClass
public class StoreOperationsReportItem extends StoreOperationsBaseItem {
    @NotNull
    private BigDecimal sum;
    @NotNull
    private BigDecimal sumNds;
    @NotNull
    private BigDecimal sumWithoutNds;
    @NotNull
    private BigDecimal amount; // Количество
    @NotNull
    private BigDecimal secondaryAmount; // КоличествоКонтрсчета
    @NotNull
    private BigDecimal documentSum;
    @NotNull
    private BigDecimal firstEstimatedPurchasePrice;
    @NotNull
    private BigDecimal secondEstimatedPurchasePrice;
    /**
     * Filled by setStore, which ignores null and skips a store already present, so each store
     * appears once, in order of first appearance.
     */
    @NotNull
    protected List<Store> stores = new ArrayList<Store>(); // Мультимагазин
    @NotNull
    private BigDecimal cost;

    public StoreOperationsReportItem(){
        this.sum = BigDecimal.ZERO;
        this.sumNds = BigDecimal.ZERO;
        this.sumWithoutNds = BigDecimal.ZERO;
        this.amount = BigDecimal.ZERO;
        this.secondaryAmount = BigDecimal.ZERO;
        this.documentSum = BigDecimal.ZERO;
        this.firstEstimatedPurchasePrice = BigDecimal.ZERO;
        this.secondEstimatedPurchasePrice = BigDecimal.ZERO;
        this.cost = BigDecimal.ZERO;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(@NotNull BigDecimal sum) {
        this.sum = sum;
    }

    @NotNull
    public BigDecimal getSumNds() {
        return sumNds;
    }

    public void setSumNds(@NotNull BigDecimal sumNds) {
        this.sumNds = sumNds;
    }

    @NotNull
    public BigDecimal getSumWithoutNds() {
        return sumWithoutNds;
    }

    public void setSumWithoutNds(@NotNull BigDecimal sumWithoutNds) {
        this.sumWithoutNds = sumWithoutNds;
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(@NotNull BigDecimal amount) {
        this.amount = amount;
    }

    @NotNull
    public BigDecimal getSecondaryAmount() {
        return secondaryAmount;
    }

    public void setSecondaryAmount(@NotNull BigDecimal secondaryAmount) {
        this.secondaryAmount = secondaryAmount;
    }

    /**
     * Despite the setter name, this appends rather than replaces: setting A, then B, then A leaves
     * [A, B].
     */
    public void setStore(Store store) {
        if (store != null && !stores.contains(store)) {
            stores.add(store);
        }
    }

    @NotNull
    public BigDecimal getDocumentSum() {
        return documentSum;
    }

    public void setDocumentSum(@NotNull BigDecimal documentSum) {
        this.documentSum = documentSum;
    }

    @NotNull
    public BigDecimal getFirstEstimatedPurchasePrice() {
        return firstEstimatedPurchasePrice;
    }

    public void setFirstEstimatedPurchasePrice(@NotNull BigDecimal firstEstimatedPurchasePrice) {
        this.firstEstimatedPurchasePrice = firstEstimatedPurchasePrice;
    }

    @NotNull
    public BigDecimal getSecondEstimatedPurchasePrice() {
        return secondEstimatedPurchasePrice;
    }

    public void setSecondEstimatedPurchasePrice(@NotNull BigDecimal secondEstimatedPurchasePrice) {
        this.secondEstimatedPurchasePrice = secondEstimatedPurchasePrice;
    }

    /**
     * Adds only six measures: sum, sumNds, sumWithoutNds, cost, amount and secondaryAmount.
     * documentSum, both estimated purchase prices and the stores list keep this row's values. For
     * example, amount 3 plus the other row's 2 gives 5.
     */
    public void add(StoreOperationsReportItem oldItem) {
        setSum(getSum().add(oldItem.getSum()));
        setSumNds(getSumNds().add(oldItem.getSumNds()));
        setSumWithoutNds(getSumWithoutNds().add(oldItem.getSumWithoutNds()));
        setCost(getCost().add(oldItem.getCost()));
        setAmount(getAmount().add(oldItem.getAmount()));
        setSecondaryAmount(getSecondaryAmount().add(oldItem.getSecondaryAmount()));
    }
    /**
     * Flips the same six measures as add, so a row can be negated and then added to subtract it;
     * documentSum and the purchase prices keep their sign.
     */
    public void negate() {
        setSum(getSum().negate());
        setSumNds(getSumNds().negate());
        setSumWithoutNds(getSumWithoutNds().negate());
        setCost(getCost().negate());
        setAmount(getAmount().negate());
        setSecondaryAmount(getSecondaryAmount().negate());
    }

    /**
     * Must not receive null, because add and negate call methods on cost directly and would throw
     * NullPointerException.
     */
    public void setCost(@NotNull BigDecimal cost) {
        this.cost = cost;
    }
    @NotNull
    public BigDecimal getCost() {
        return cost;
    }
}
