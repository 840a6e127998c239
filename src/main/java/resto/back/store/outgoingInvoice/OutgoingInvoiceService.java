/*
 * Sells outgoing invoices in a group through three remote operations, one for each pricing method:
 * by cost price, by last-shipment price and by price list. Each operation builds a seller object
 * from the pricing parameters. It then hands the invoice ids and the seller's sell function to
 * sellOutgoingInvoices, which runs the grouped document operation. Only the last-shipment path
 * reads the invoices first. It computes a price for each invoice item with the store pricing
 * service before the seller is built, so that seller receives ready per-item prices keyed by
 * invoice id and then item id.
 */
package resto.back.store.outgoingInvoice;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentGroupOperationService;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentValidationResult;
import resto.back.pricing.PricingInfo;
import resto.back.pricing.PricingParameters;
import resto.back.pricing.PricingService;
import resto.back.store.OutgoingInvoice;
import resto.back.store.OutgoingInvoiceItem;
import resto.back.store.Product;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;

@SuppressWarnings("unused")
@RemoteService(name = "outgoingInvoice")
public class OutgoingInvoiceService {

    @Op
    @NotTransacted
    public static Map<Guid, DocumentValidationResult> sellByCostPrices(@Arg("outgoingInvoiceIds") @NotNull final Collection<Guid> outgoingInvoiceIds,
                                                                       @Arg("pricingParameters") @NotNull final PricingParameters pricingParameters) {
        final Map<Guid, DocumentType> map = Maps.newHashMapWithExpectedSize(outgoingInvoiceIds.size());
        for (final Guid id : outgoingInvoiceIds) {
            map.put(id, DocumentType.OUTGOING_INVOICE);
        }
        // инициализируем объект, отвечающий за отпускание
        final OutgoingInvoiceByCostPricesSeller seller = new OutgoingInvoiceByCostPricesSeller(pricingParameters);
        // производим продажу документов и возвращаем результат
        return sellOutgoingInvoices(outgoingInvoiceIds, seller);
    }

    @Op
    @UsesDB
    public static Map<Guid, DocumentValidationResult> sellByLastShipment(@Arg("outgoingInvoiceIds") @NotNull final Collection<Guid> outgoingInvoiceIds,
                                                                         @Arg("pricingParameters") @NotNull final PricingParameters pricingParameters) {
        // Получаем цены последней поставки для каждой накладной.
        final Map<Guid, Map<Guid, PricingInfo>> pricingInfos = getPricingInfos(outgoingInvoiceIds, pricingParameters);
        // Инициализируем объект, отвечающий за отпускание.
        final OutgoingInvoiceByLastShipmentSeller seller = new OutgoingInvoiceByLastShipmentSeller(pricingInfos, pricingParameters);
        // Производим продажу документов и возвращаем результат.
        return sellOutgoingInvoices(outgoingInvoiceIds, seller);
    }

    /**
     * The price-list seller gets only the parameters, so any per-item price lookup happens inside
     * that seller.
     */
    @Op
    @NotTransacted
    public static Map<Guid, DocumentValidationResult> sellByPriceList(@Arg("outgoingInvoiceIds") @NotNull final Collection<Guid> outgoingInvoiceIds,
                                                                      @Arg("pricingParameters") @NotNull final PricingParameters pricingParameters) {
        // инициализируем объект, отвечающий за отпускание
        final OutgoingInvoiceByPriceListSeller seller = new OutgoingInvoiceByPriceListSeller(pricingParameters);
        // производим продажу документов и возвращаем результат
        return sellOutgoingInvoices(outgoingInvoiceIds, seller);
    }

    /**
     * Для каждой накладной на отпуск со склада
     * из @outgoingInvoiceIds
     * получает карту для каждого ингридиента и последней его цены.
     *
     * @param outgoingInvoiceIds ИД накладных на отпуск, в которых необходимо посмотреть цены ингридиентов
     * @param pricingParameters  Параметры расчета цены.
     * @return Цены для каждого ингридиента из накладной
     */
    private static Map<Guid, Map<Guid, PricingInfo>> getPricingInfos(
            @NotNull final Collection<Guid> outgoingInvoiceIds,
            @NotNull final PricingParameters pricingParameters) {
        // The outer key is the invoice id and the inner map is keyed by invoice item id, which is
        // the shape the last-shipment seller is given.
        final Map<Guid, Map<Guid, PricingInfo>> pricingInfos = Maps.newHashMapWithExpectedSize(outgoingInvoiceIds.size());
        // получаем инстанс менеджера сущностей
        EntityManager em = RestoServiceLocator.getInstance().getService(EntityManager.class);
        //Создаем копию параметров ценообразования, поскольку в ней будет изменяемый набор продуктов
        PricingParameters pricingParametersCopy = EntityUtil.deepClone(pricingParameters);
        // в цикле для каждой расходной накладной получаем информацию о цене
        for (final Guid id : outgoingInvoiceIds) {
            OutgoingInvoice outgoingInvoice = em.getStrict(OutgoingInvoice.class, id);
            // One parameter copy is shared by all invoices. This is safe because
            // getInvoiceItemsPricingInfos overwrites the date for each invoice and the product set
            // for each item, so nothing carries over from the previous invoice.
            pricingInfos.put(id, getInvoiceItemsPricingInfos(outgoingInvoice, pricingParametersCopy));
        }

        return pricingInfos;
    }

    /**
     * Для всех ингридиентов из накладной на отпуск со склада получить цены включая наценку.
     * Для каждого ингридиента используется цена последней поставки.
     *
     * @param outgoingInvoice   Накладная на отпуск.
     * @param pricingParameters Параметры расчета цены.
     * @return Цены каждого ингридиента из накладной с учетом наценки.
     */
    private static Map<Guid, PricingInfo> getInvoiceItemsPricingInfos(OutgoingInvoice outgoingInvoice, PricingParameters pricingParameters) {
        // Prices are taken as of the invoice's incoming date, so two invoices for the same product
        // on different dates can get different last-shipment prices.
        pricingParameters.setDate(outgoingInvoice.getDateIncoming());
        Map<Guid, PricingInfo> result = Maps.newHashMapWithExpectedSize(outgoingInvoice.getItems().size());
        for (OutgoingInvoiceItem item : outgoingInvoice.getItems()) {
            // The product set is cleared and refilled with one product so that each pricing call
            // prices only this item's product in this item's store.
            pricingParameters.getProducts().clear();
            pricingParameters.getProducts().add(item.getProduct());
            Map<Product, PricingInfo> productPricings =
                    PricingService.calculatePriceMarkupsForStore(item.getStore(), pricingParameters);
            PricingInfo pricingInfo = productPricings.get(item.getProduct());
            // Items whose product gets no price are left out, so the seller finds no entry for
            // that item id.
            if (pricingInfo == null) {
                continue;
            }
            // The returned unit total is scaled to the line amount. For example, a total price of
            // 12.50 with an amount of 4 becomes 50.00, written back into the same PricingInfo
            // object.
            pricingInfo.setTotalPrice(pricingInfo.getTotalPrice().multiply(item.getAmount()));
            // Entries are keyed by item id rather than by product, so two lines with the same
            // product keep separate priced totals.
            result.put(item.getId(), pricingInfo);
        }
        return result;
    }

    /**
     * Производит продажу расходных накладных с помощью @seller
     *
     * @param outgoingInvoiceIds ИД расходных накладных.
     * @param seller             Объект отпускающий расходные накладные.
     * @return Результат продажи накладных.
     */
    private static Map<Guid, DocumentValidationResult> sellOutgoingInvoices(final Collection<Guid> outgoingInvoiceIds,
                                                                            final OutgoingInvoiceSeller seller) {
        // инициализируем заранее HashMap, чтобы избежать пересборок
        final Map<Guid, DocumentType> documentTypesById = Maps.newHashMapWithExpectedSize(outgoingInvoiceIds.size());
        // Every id is tagged as an outgoing invoice. A duplicate id in the input collapses into a
        // single map key and is processed once.
        for (final Guid id : outgoingInvoiceIds) {
            documentTypesById.put(id, DocumentType.OUTGOING_INVOICE);
        }
        // производим продажу документов
        return DocumentGroupOperationService.performGroupedDocumentOperation(documentTypesById, seller.getSellOutgoingInvoicesFunction());
    }
}
