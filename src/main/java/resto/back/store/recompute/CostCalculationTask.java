/*
 * Holds one cost recalculation job: the store and product pair to recalculate, the date to start
 * from, and a generation number. The date is copied when it enters through the constructor or
 * setter and when it leaves through the getter, so no caller shares the stored Date instance.
 */
package resto.back.store.recompute;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.StoreProductPair;

/**
 * Задача на пересчет стоимости, содержит описание продукта, для которого надо пересчитать стоимость,
 * а также дату, начиная с которой это сделать, и номер поколения задачи.
 */
public class CostCalculationTask {
    /**
     * Склад и продукт, для которых пересчитывается стоимость
     */
    @NotNull
    private StoreProductPair storeProductPair;
    /**
     * Дата, начиная с которой необходимо пересчитывать
     */
    @NotNull
    private Date dateFrom;
    /**
     * Номер поколения задачи
     */
    private int generationNumber;

    public CostCalculationTask(@NotNull StoreProductPair storeProductPair, @NotNull Date dateFrom, int generationNumber) {
        this.storeProductPair = storeProductPair;
        this.generationNumber = generationNumber;
        // Copying the date means that later changes to the caller's Date cannot shift this task's
        // start date.
        this.dateFrom = new Date(dateFrom.getTime());
    }

    @NotNull
    public StoreProductPair getStoreProductPair() {
        return storeProductPair;
    }

    public void setStoreProductPair(@NotNull StoreProductPair storeProductPair) {
        this.storeProductPair = storeProductPair;
    }

    @NotNull
    public Date getDateFrom() {
        // A new copy is returned on every call, so callers that change it do not alter the task.
        return new Date(dateFrom.getTime());
    }

    public void setDateFrom(@NotNull Date dateFrom) {
        this.dateFrom = new Date(dateFrom.getTime());
    }

    public int getGenerationNumber() {
        return generationNumber;
    }

    public void setGenerationNumber(int generationNumber) {
        this.generationNumber = generationNumber;
    }

    @Override
    public String toString() {
        return String.format("CostCalculationTask{dateFrom=%s, storeProductPair=%s, generationNumber=%d}", dateFrom, storeProductPair, generationNumber);
    }
}
