/*
 * Base of the exported lines of sales and write-off documents: a product line that also tells the
 * operation (sale or write-off, codes from MappingConst), how the goods were written off (self or
 * ingredients), the dish a modifier was sold with, and the dish an ingredient was written off for.
 */
package resto.transfer.documents;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;

@DataClass
public abstract class ExternalSaleBaseItem extends ExternalProductDocumentItem {

    /**
     * Тип операции (константа MappingConst).
     */
    private int operationType;

    /**
     * Тип списания (константа MappingConst).
     */
    private int writeoffType;

    /**
     * Блюдо, вместе с которым продан модификатор.
     */
    @DefaultNull
    @Nullable
    private ExternalProductItem soldWithDish;

    /**
     * Блюдо, для которого списан ингредиент.
     */
    @DefaultNull
    @Nullable
    private ExternalProductItem targetDish;

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public int getWriteoffType() {
        return writeoffType;
    }

    public void setWriteoffType(int writeoffType) {
        this.writeoffType = writeoffType;
    }

    @Nullable
    public ExternalProductItem getSoldWithDish() {
        return soldWithDish;
    }

    public void setSoldWithDish(@Nullable ExternalProductItem soldWithDish) {
        this.soldWithDish = soldWithDish;
    }

    @Nullable
    public ExternalProductItem getTargetDish() {
        return targetDish;
    }

    public void setTargetDish(@Nullable ExternalProductItem targetDish) {
        this.targetDish = targetDish;
    }
}
