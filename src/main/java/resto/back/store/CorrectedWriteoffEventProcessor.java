/*
 * Posts writeoff transactions for one assembly item of a corrected writeoff document, using the
 * item's corrected component quantities instead of the chart's amounts. The constructor rejects
 * documents that are not corrected and builds the amount map once from
 * getCorrectedAssemblyChartItems. process then passes that map to the inherited
 * createWriteoffTransactionsByRealAmounts.
 */
package resto.back.store;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.utils.Exceptions;
import resto.utils.collect.AmountMap;

/**
 * Обработка скорректированного списания сборочной единицы
 * по скорректированным количествам составляющих.
 */
public class CorrectedWriteoffEventProcessor extends AbstractWriteoffEventProcessor {

    /*
     * Скорректированные количества составляющих сборочной единицы.
     */
    private final AmountMap<Product, BigDecimal> amounts;

    /**
     * The TItem type parameter ties the item's type to the item type of the document it belongs
     * to.
     */
    public <TItem extends AssemblyWriteoffItem> CorrectedWriteoffEventProcessor(
            @NotNull AssemblyWriteoffDocument<TItem> document,
            @NotNull TItem item) {
        super(document, item, false);

        // Java requires the super call first, so the parent constructor has already run by the
        // time an uncorrected document is rejected here.
        if (!document.isCorrected()) {
            throw Exceptions.illegalArgument("Document should be corrected");
        }

        if (item.getCorrectedAssemblyChartItems() != null) {
            amounts = AmountMap.newInstance(item.getCorrectedAssemblyChartItems());
        } else {
            // A null corrected list yields an empty map, so process still runs but receives no
            // component amounts.
            amounts = AmountMap.empty();
        }
    }

    /**
     * Списание по скорректированным количествам из correctedAssemblyChartItems
     */
    @Override
    public void process() {

        // Проведём движения по скорректированным количествам
        createWriteoffTransactionsByRealAmounts(amounts);
    }
}
