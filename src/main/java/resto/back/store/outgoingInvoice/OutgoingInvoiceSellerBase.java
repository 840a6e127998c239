/*
 * Provides the shared flow for repricing and resaving outgoing invoices, run through the
 * sellOutgoingInvoices function on each document. Subclasses only supply prepareInvoice. That
 * method receives a deep-cloned invoice that already carries dated pricing parameters and a
 * recalculation flag reset to false.
 */
package resto.back.store.outgoingInvoice;

import com.google.common.base.Function;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentValidationResult;
import resto.back.pricing.PricingParameters;
import resto.back.store.OutgoingInvoice;
import resto.core.EntityUtil;

public abstract class OutgoingInvoiceSellerBase implements OutgoingInvoiceSeller {

    @NotNull
    PricingParameters pricingParameters;

    /**
     * Функтор, принимающий документ (OutgoingInvoice) и возвращающий DocumentValidationResult
     * обращаться к функтору можно следующим образом: sellOutgoingInvoices.apply(document)
     */
    public final Function<AbstractDocument<?>, DocumentValidationResult> sellOutgoingInvoices =
            (document) -> {

                final DocumentValidationResult validationResult;

                // Non-invoices and deleted documents are reported as invalid under their number,
                // and nothing is saved.
                if (!(document instanceof OutgoingInvoice) || document.getStatus() == DocumentStatus.DELETED) {
                    validationResult = new DocumentValidationResult(document.getDocumentNumber(), false);
                } else {
                    // клонируем перед изменениями
                    final OutgoingInvoice outgoingInvoice = EntityUtil.deepClone((OutgoingInvoice) document);
                    // The shared parameters are cloned per document, so setting the date here does
                    // not leak into the next document processed.
                    final PricingParameters currentPricingParameters = EntityUtil.deepClone(getPricingParameters());
                    currentPricingParameters.setDate(document.getDateIncoming());

                    // Only a valid document number leads to repricing and saving; the validation
                    // result is returned either way.
                    validationResult = DocumentService.validateDocumentNumber(outgoingInvoice);
                    if (validationResult.isValid()) {

                        outgoingInvoice.setPricingParameters(currentPricingParameters);
                        // The flag is reset before prepareInvoice so that each subclass decides
                        // it; the cost seller turns it back on.
                        outgoingInvoice.setRecalculateSumByCost(false);
                        prepareInvoice(outgoingInvoice);

                        // The invoice is saved with its current status, so a processed invoice
                        // stays processed.
                        DocumentService.saveDocumentWithStatus(outgoingInvoice, outgoingInvoice.getStatus(), false);
                    }
                }
                return validationResult;
            };

    @NotNull
    @Override
    public PricingParameters getPricingParameters() {
        return pricingParameters;
    }

    @Override
    public void setPricingParameters(@NotNull PricingParameters pricingParameters) {
        this.pricingParameters = pricingParameters;
    }

    @Override
    public Function<AbstractDocument<
            ?>, DocumentValidationResult> getSellOutgoingInvoicesFunction() {
        return sellOutgoingInvoices;
    }

    protected abstract void prepareInvoice(@NotNull OutgoingInvoice outgoingInvoice);


    protected OutgoingInvoiceSellerBase(@NotNull PricingParameters pricingParameters) {
        this.pricingParameters = pricingParameters;
    }
}
