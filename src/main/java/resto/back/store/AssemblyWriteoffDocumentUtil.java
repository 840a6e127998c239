/*
 * Holds static helpers shared by assembly write-off documents. processWriteoffItem picks an event
 * processor from the document's corrected flag and runs it. validateDocument rejects uncorrected
 * documents that carry corrected chart data, fireEventIfCorrected signals the switch to corrected,
 * and areCorrectedAssemblyChartsEqual compares the corrected quantities of two items.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentEvents;
import resto.back.documents.DocumentItem;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.collect.AmountMap;
import resto.validate.ValidationInfo;

final class AssemblyWriteoffDocumentUtil {
    private AssemblyWriteoffDocumentUtil() {
    }

    public static <TItem extends AssemblyWriteoffItem> void processWriteoffItem(
        final AssemblyWriteoffDocument<TItem> document,
        final TItem item) {
        
        // Calls the three-argument form with negate set to false.
        processWriteoffItem(document, item, false);
    }

    public static <TItem extends AssemblyWriteoffItem> void processWriteoffItem(
        final AssemblyWriteoffDocument<TItem> document,
        final TItem item,
        final boolean negate) {
        // The negate flag reaches only the assembly chart processor, so a corrected document is
        // processed the same way whether negate is true or false.
        final AbstractWriteoffEventProcessor processor = document.isCorrected()
            ? new CorrectedWriteoffEventProcessor(document, item)
            : new AssemblyChartWriteoffEventProcessor(document, item, negate);
        processor.process();
    }

    public static <TItem extends AssemblyWriteoffItem> void validateDocument(@NotNull AssemblyWriteoffDocument<TItem> document,
            ValidationInfo info) {

        List<TItem> items = document.getItems();

        // A null item list or a corrected document passes without checks; at most one error is
        // reported, at the first item that has corrected chart items.
        if(!document.isCorrected() && items != null) {
            for(TItem item : items) {
                if (item.getCorrectedAssemblyChartItems() != null) {
                    info.error(LocalizationUtil.getMessage(RestoServerErrors.ThisDocumentIsNotUpdated), null);
                    return;
                }
            }
        }
    }

    public static <I extends DocumentItem & AssemblyWriteoffItem, T extends AbstractDocument<I> & AssemblyWriteoffDocument<I>>
        void fireEventIfCorrected(@Nullable AssemblyWriteoffDocument<?> oldDocument, @NotNull T newDocument) {
        // Fires only on the transition, for a new document with no old one or an old one not yet
        // corrected, so saving an already corrected document again fires nothing.
        if (((AssemblyWriteoffDocument<?>) newDocument).isCorrected() && (oldDocument == null || !oldDocument.isCorrected())) {
            DocumentEvents.fireDocumentCorrected(newDocument);
        }
    }

    public static boolean areCorrectedAssemblyChartsEqual(AssemblyWriteoffItem item1, AssemblyWriteoffItem item2) {
        Map<Product, BigDecimal> chart1 = item1.getCorrectedAssemblyChartItems();
        Map<Product, BigDecimal> chart2 = item2.getCorrectedAssemblyChartItems();
        // сравниваем количества по продуктам, собранные в AmountMap
        AmountMap<Product, BigDecimal> amounts1 = AmountMap.newInstance();
        AmountMap<Product, BigDecimal> amounts2 = AmountMap.newInstance();

        // A null map leaves its AmountMap empty, so two items that both lack corrected charts
        // compare equal, as do a null map and an empty one.
        if (chart1 != null)
            amounts1.addAll(chart1);

        if (chart2 != null)
            amounts2.addAll(chart2);

        return amounts1.equals(amounts2);
    }
}
