/*
 * Exchange row of a production document with two kinds, told apart by operationType. toExternal
 * builds a produced-dish income row from a document item. initOutcome fills a fresh instance as an
 * ingredient write-off row, and ExternalProduction then sets its target dish. Only outcome rows
 * carry the source store code and name and a target dish.
 */
package resto.transfer.documents;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductionDocumentItem;
import resto.back.store.Store;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.transfer.MappingConst;

/**
 * Элемент документа производства, создается по документу производства. Используется как объект обмена
 * 
 */
@DataClass
public class ExternalProductionItem extends ExternalProductDocumentItem {

    /**
     * Код склада-отправителя
     */
    private String storeOutcomeCode;

    /**
     * Наименование склада-отправителя
     */
    private String storeOutcomeName;

    /**
     * Тип операции
     */
    private int operationType;

    /**
     * Сведения о блюде на которое пошли данные ингредиенты. Используется для типа операции
     * {@link MappingConst#PRODUCTION_DOCUMENT_OUTCOME}
     */
    @DefaultNull
    private ExternalProductItem targetDish;

    /**
     * Заполняет элемент данными для расхода
     * 
     * @param product передаваемый продукт
     * @param amount количество продукта
     * @param storeOutcome контекстный склад
     */
    public void initOutcome(Product product, BigDecimal amount, Store storeOutcome) {
        // Marks the row as a write-off, in contrast to the income id set in toExternal.
        operationType = MappingConst.PRODUCTION_DOCUMENT_OUTCOME.getId();
        // Outcome rows carry no container id, unlike income rows.
        setProduct(product, amount, null);
        // Code and name are copied from the store at call time, so storeOutcome must not be null.
        storeOutcomeCode = storeOutcome.getCode();
        storeOutcomeName = storeOutcome.getName();
        setDepatment(storeOutcome);
    }

    /**
     * Метод преобразования в ExternalObject из ProductionDocument
     * 
     * @param item - элемент документа производства
     * @return элемент прихода для обмена
     */

    @NotNull
    public static ExternalProductionItem toExternal(@NotNull ProductionDocumentItem item) {
        ExternalProductionItem extDocumentItem = new ExternalProductionItem();
        // Marks the row as produced output.
        extDocumentItem.operationType = MappingConst.PRODUCTION_DOCUMENT_INCOME.getId();
        // The amount and container id come straight from the document item.
        extDocumentItem.setProduct(item.getProduct(), item.getAmount(), item.getContainerId());
        // Income rows are tied to the receiving store of the item's own document, not to a store
        // passed in.
        extDocumentItem.setStore(item.getDocument().getStoreTo());
        return extDocumentItem;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getStoreOutcomeCode() {
        return storeOutcomeCode;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setStoreOutcomeCode(String storeOutcomeCode) {
        this.storeOutcomeCode = storeOutcomeCode;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getStoreOutcomeName() {
        return storeOutcomeName;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setStoreOutcomeName(String storeOutcomeName) {
        this.storeOutcomeName = storeOutcomeName;
    }

    @SuppressWarnings("UnusedDeclaration")
    public int getOperationType() {
        return operationType;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * Set only on outcome rows; income rows keep the default null target dish.
     */
    public void setTargetDish(ExternalProductItem targetDish) {
        this.targetDish = targetDish;
    }
}
