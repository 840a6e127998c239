/*
 * Applies pricing precomputed by the caller, looked up by invoice id, instead of computing it per
 * invoice.
 */
package resto.back.store.outgoingInvoice;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.pricing.PricingInfo;
import resto.back.pricing.PricingParameters;
import resto.back.store.OutgoingInvoice;
import resto.db.Guid;

/**
 * Продажа по цене последнего документа поставки
 */
public class OutgoingInvoiceByLastShipmentSeller extends OutgoingInvoiceSellerBase {

    /**
     * The outer key is the outgoing invoice id; the inner map is passed unchanged to
     * recomputePricesByCost.
     */
    Map<Guid, Map<Guid, PricingInfo>> pricingByDocuments;

    public OutgoingInvoiceByLastShipmentSeller(Map<Guid, Map<Guid, PricingInfo>> pricingInfos, PricingParameters pricingParameters) {
        super(pricingParameters);
        this.pricingByDocuments = pricingInfos;
    }

    /**
     * пересчет цен
     * @param outgoingInvoice продажа
     */
    @Override
    protected void prepareInvoice(@NotNull OutgoingInvoice outgoingInvoice) {
        Map<Guid, PricingInfo> pricingInfos = pricingByDocuments.get(outgoingInvoice.getId());
        // An invoice with no precomputed pricing keeps its prices, but the base class still saves
        // it with the recalculation flag reset to false.
        if (pricingInfos == null) {
            return;
        }
        outgoingInvoice.recomputePricesByCost(pricingInfos);
    }
}
