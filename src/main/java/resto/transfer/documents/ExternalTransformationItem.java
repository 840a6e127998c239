/*
 * Exchange row of a transformation document, told apart by operationType: the income row of the
 * resulting product on the receiving store (initIncome), or an expense row of a product used up on
 * the sending store (toExternal), which also names the resulting product as its target dish.
 */
package resto.transfer.documents;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.TransformationDocumentItem;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.transfer.MappingConst;

@DataClass
public class ExternalTransformationItem extends ExternalProductDocumentItem {

    /**
     * Тип операции: приход результата или расход исходного продукта.
     */
    private int operationType;

    @DefaultNull
    @Nullable
    private ExternalProductItem targetDish;

    /**
     * Заполняет строку прихода результата трансформации.
     */
    public void initIncome(@NotNull Product product, @NotNull BigDecimal amount, @Nullable Store storeTo, @Nullable Guid containerId) {
        operationType = MappingConst.TRANSFORMATION_DOCUMENT_INCOME.getId();
        setProduct(product, amount, containerId);
        setStore(storeTo);
    }

    /**
     * Строка расхода исходного продукта или null, если у строки документа нет продукта.
     */
    @Nullable
    public static ExternalTransformationItem toExternal(@NotNull TransformationDocumentItem item) {
        if (item.getProduct() == null) {
            return null;
        }
        ExternalTransformationItem result = new ExternalTransformationItem();
        result.operationType = MappingConst.TRANSFORMATION_DOCUMENT_OUTCOME.getId();
        result.setProduct(item.getProduct(), item.getAmount(), item.getContainerFromId());
        result.setStore(item.getDocument().getStoreFromForItem(item));
        return result;
    }

    public int getOperationType() {
        return operationType;
    }

    @Nullable
    public ExternalProductItem getTargetDish() {
        return targetDish;
    }

    public void setTargetDish(@Nullable ExternalProductItem targetDish) {
        this.targetDish = targetDish;
    }
}
