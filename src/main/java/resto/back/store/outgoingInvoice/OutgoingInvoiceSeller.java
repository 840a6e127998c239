/*
 * A way of selling goods by outgoing invoices (by cost, by last shipment price, by price list):
 * the pricing parameters it uses and the operation that prices and processes one invoice.
 */
package resto.back.store.outgoingInvoice;

import com.google.common.base.Function;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentValidationResult;
import resto.back.pricing.PricingParameters;

public interface OutgoingInvoiceSeller {

    PricingParameters getPricingParameters();

    void setPricingParameters(@NotNull PricingParameters pricingParameters);

    Function<AbstractDocument<?>, DocumentValidationResult> getSellOutgoingInvoicesFunction();
}
