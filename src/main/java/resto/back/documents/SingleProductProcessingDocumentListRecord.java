/*
 * Holds one product's incoming, outgoing, difference, average and deviation weights for a row in a
 * document list, and builds the row's summary text from the product and its items.
 */
package resto.back.documents;

import java.math.BigDecimal;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductDocumentItem;
import resto.db.DataClass;
import resto.db.DefaultNull;

/**
 * Информация о сводке по документам на вход и выход одного продукта, используемая в таблице для отображения
 * в модальном диалоге.
 */
@DataClass
public class SingleProductProcessingDocumentListRecord extends EditableDocumentListRecord {
    /**
     * All five weight fields start at BigDecimal.ZERO, so a record whose setters are never called
     * reports zeros; the setters accept any value, including null.
     */
    @DefaultNull
    private BigDecimal weightDifference = BigDecimal.ZERO;
    @DefaultNull
    private BigDecimal weightIn = BigDecimal.ZERO;
    @DefaultNull
    private BigDecimal weightOut = BigDecimal.ZERO;
    @DefaultNull
    private BigDecimal averageWeight = BigDecimal.ZERO;
    @DefaultNull
    private BigDecimal deviationWeight = BigDecimal.ZERO;

    public BigDecimal getWeightIn() {
        return weightIn;
    }

    public void setWeightIn(BigDecimal weightIn) {
        this.weightIn = weightIn;
    }

    public BigDecimal getWeightOut() {
        return weightOut;
    }

    public void setWeightOut(BigDecimal weightOut) {
        this.weightOut = weightOut;
    }

    public BigDecimal getWeightDifference() {
        return weightDifference;
    }

    public void setWeightDifference(BigDecimal weightDifference) {
        this.weightDifference = weightDifference;
    }

    public BigDecimal getDeviationWeight() {
        return deviationWeight;
    }

    public void setDeviationWeight(BigDecimal deviationWeight) {
        this.deviationWeight = deviationWeight;
    }

    public BigDecimal getAverageWeight() {
        return averageWeight;
    }

    public void setAverageWeight(BigDecimal averageWeight) {
        this.averageWeight = averageWeight;
    }

    public void setDocumentSummaryFromItemsAndProduct(@NotNull Product product, @NotNull List<? extends ProductDocumentItem> items, @NotNull String delimiter){
        // Joins product name, delimiter and item summary with single spaces; for example, a
        // product named Flour with delimiter "-" and summary S gives "Flour - S".
        setDocumentSummary(String.format("%s %s %s", product.getName(), delimiter, getItemsSummary(items)));
    }
}
