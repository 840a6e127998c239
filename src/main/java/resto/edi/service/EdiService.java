/*
 * Serves the remote "edi" operations for EDI purchase orders and the records of external EDI
 * systems. Sending and cancelling choose a route by the type of the order's EDI system: Kontur
 * processing, the external API, or an exception. Manual confirm, despatch and execute calls pass
 * straight to ManualOrderProcessing. Each batch operation calls its single-order method in a loop,
 * so an exception stops the loop after the earlier orders were already handled. The class also
 * tests an FTP login, builds two purchase-deviation reports from processed documents in a date
 * period, and marks EDI systems deleted or restored, but only after guard checks pass.
 */
package resto.edi.service;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.Err;
import resto.RestoException;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentsDao;
import resto.back.store.Store;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.production.ProductionOrderDocument;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.edi.deviationsreport.OrderDeviationType;
import resto.edi.deviationsreport.PurchasesDeviationsInternalReportBuilder;
import resto.edi.deviationsreport.PurchasesDeviationsReportBuilder;
import resto.edi.deviationsreport.PurchasesDeviationsReportInternalItem;
import resto.edi.deviationsreport.PurchasesDeviationsReportItem;
import resto.edi.documents.EdiIncomingInvoice;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.dao.EdiDocumentsDao;
import resto.edi.documents.processing.KonturOrderProcessing;
import resto.edi.systems.EdiSystem;
import resto.edi.systems.EdiSystemType;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "edi")
public class EdiService {
    /**
     * Used in this class only to log a failed FTP disconnect.
     */
    public static final RestoLogger LOG = RestoLogger.getLogger(EdiService.class);

    @Op
    public static @NotNull EdiIncomingInvoice createInvoice(
            @Arg("ediOrder") @NotNull EdiOrderDocument ediOrder){

        // Both further arguments of ManualInvoiceProcessing.createInvoice are passed as null, and
        // its result is returned unchanged.
        final EdiIncomingInvoice result = ManualInvoiceProcessing.createInvoice(ediOrder, null, null);

        return result;
    }

    @Op
    public static @NotNull Collection<EdiIncomingInvoice> getInvoices(@Arg("ediOrderId") Guid ediOrderId) {
        // Returns invoices of every status, whereas the purchases report below keeps only
        // PROCESSED ones.
        return EdiOrderDocument.getInvoicesByOrderId(ediOrderId);
    }

    /**
     * Uses whatever EDI system is already set on the order. Remote callers reach this through
     * sendOrders, which first replaces that system with the seller's. Unspecified and internal
     * systems cannot send, and the default branch throws for any other type.
     */
    public static void sendOrder(@Arg("order") @NotNull EdiOrderDocument ediOrder) {
        switch (ediOrder.getEdiSystem().getSystemType()) {
            case KONTUR_EDI_SYSTEM:
                KonturOrderProcessing.processOrderToSend(ediOrder);
                break;
            case EXTERNAL_EDI_SYSTEM:
                EdiApiProcessing.toSendOrder(ediOrder);
                break;
            case UNSPECIFIED_EDI_SYSTEM:
            case INTERNAL_EDI_SYSTEM:
                throw RestoException.format("Unable to send order %s for %s", ediOrder, ediOrder.getEdiSystem().getSystemType());
            default:
                throw RestoException.format("Sending is not implemented for EDI type %s: %s", ediOrder.getEdiSystem().getSystemType(), ediOrder);
        }
    }

    @Op
    public static void sendOrders(@Arg("orders") @NotNull Collection<EdiOrderDocument> ediOrders) {
        // Перед отправкой заказу устанавливается EDI-система поставщика
        for (EdiOrderDocument order : ediOrders) {
            // Overwrites the order's own EDI system with the seller's. A seller whose system is
            // unspecified throws here, which stops the loop, and orders earlier in the collection
            // have already been sent.
            order.setEdiSystem(getEdiSystemFromSeller(order.getSeller()));
            sendOrder(order);
        }
    }

    /** Если не указан EDI-система поставщика - бросает исключение
     * @param seller поставщик
     */
    private static @NotNull EdiSystem getEdiSystemFromSeller(@NotNull User seller) {
        // Checks the type of the seller's system, so the seller must have a system object whose
        // type can be read.
        if (seller.getEdiSystem().getSystemType() == EdiSystemType.UNSPECIFIED_EDI_SYSTEM) {
            throw DisplayableException.error(RestoServerErrors.ExternalOrderMissingSellerEdiSystemMessage, seller.getName());
        }
        return seller.getEdiSystem();
    }

    /**
     * Unlike sendOrder, an unspecified system is not rejected here and goes through the external
     * API. Internal and any other types throw.
     */
    public static void cancelOrder(@Arg("order") @NotNull EdiOrderDocument ediOrder) {
        switch (ediOrder.getEdiSystem().getSystemType()) {
            case KONTUR_EDI_SYSTEM:
                KonturOrderProcessing.processOrderCancel(ediOrder);
                break;
            case EXTERNAL_EDI_SYSTEM:
            case UNSPECIFIED_EDI_SYSTEM: // если EDI-система не установлена явно, заказ отменяется как во внешней
                EdiApiProcessing.cancelOrder(ediOrder);
                break;
            case INTERNAL_EDI_SYSTEM:
            default:
                throw RestoException.format("Order cancellation is not implemented for EDI type %s: %s", ediOrder.getEdiSystem().getSystemType(), ediOrder);
        }
    }

    @Op
    public static void cancelOrders(@Arg("orders") @NotNull Collection<EdiOrderDocument> ediOrders) {
        // Uses the EDI system already on each order and does not re-derive it from the seller as
        // sendOrders does.
        for (EdiOrderDocument order: ediOrders) {
            cancelOrder(order);
        }
    }

    public static void confirmOrderManually(@Arg("order") @NotNull EdiOrderDocument ediOrder) {
        ManualOrderProcessing.manualOrderConfirm(ediOrder);
    }

    @Op
    public static void confirmOrdersManually(@Arg("orders") @NotNull Collection<EdiOrderDocument> ediOrders) {
        for (EdiOrderDocument order: ediOrders) {
            confirmOrderManually(order);
        }
    }

    public static @Nullable EdiIncomingInvoice despatchOrderManually(@Arg("order") @NotNull EdiOrderDocument ediOrder, @Arg("createInvoice") boolean createInvoice) {
        // Returns null or an invoice as ManualOrderProcessing decides. The createInvoice flag is
        // passed through unchanged.
        return ManualOrderProcessing.manualOrderDespatch(ediOrder, createInvoice);
    }

    @Op
    public static void despatchOrdersManually(@Arg("orders") @NotNull Collection<EdiOrderDocument> ediOrders, @Arg("createInvoice") boolean createInvoices) {
        for (EdiOrderDocument order: ediOrders) {
            // The invoice returned for each order is discarded, so this batch call returns nothing
            // to the caller.
            despatchOrderManually(order, createInvoices);
        }
    }

    public static void executeOrderManually(@Arg("order") @NotNull EdiOrderDocument ediOrder) {
        ManualOrderProcessing.manualOrderExecute(ediOrder);
    }

    @Op
    public static void executeOrdersManually(@Arg("orders") @NotNull Collection<EdiOrderDocument> ediOrders) {
        for (EdiOrderDocument order: ediOrders) {
            executeOrderManually(order);
        }
    }

    /**
     * Runs outside a transaction and sends no entity updates, because it only opens a network
     * connection to check the host and the credentials.
     */
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    public static void testKonturFtpConnection(
            @Arg("host") @NotNull String host,
            @Arg("port") @Nullable Integer port,
            @Arg("user") @NotNull String user,
            @Arg("passwd") @NotNull String passwd
    ) {
        FTPClient ftp = new FTPClient();
        try {
            // A null port falls back to FTP.DEFAULT_PORT, the standard FTP control port.
            ftp.connect(host, port != null ? port : FTP.DEFAULT_PORT);
            // The connect call can succeed while login is refused. In that case the error carries
            // the server's last reply string, so the user can see why login failed.
            if (!ftp.login(user, passwd)) {
                throw DisplayableException
                        .message(RestoServerErrors.FailedToConnectFtp, host+":" + port)
                        .code(Err.CONNECT_KONTUR_FTP)
                        .format("Failed to test connection to FTP server [host=%s, port=%d]: %s", host, port, ftp.getReplyString()
                        );
            }
        } catch (IOException e) {
            // Network failures during connect or login are wrapped in the same displayable error
            // code, with the IOException kept as its cause.
            throw DisplayableException
                    .message(RestoServerErrors.FailedToConnectFtp, host+":" + port)
                    .code(Err.CONNECT_KONTUR_FTP)
                    .cause(e);
        } finally {
            // clean up
            if (ftp.isConnected()) {
                try {
                    ftp.disconnect();
                } catch (IOException e) {
                    // A failed disconnect is only logged. It therefore cannot replace the error
                    // already being thrown, and it cannot turn a successful test into a failure.
                    LOG.warn.format(e, "Failed to disconnect from FTP server[host=%s, port=%d]", host, port);
                }
            }
        }
    }

    @Op
    @UsesDB(requiresSync = false)
    public static Collection<PurchasesDeviationsReportItem> buildPurchasesDeviationsReport(
            @Arg("dateFrom") @NotNull Date dateFrom,
            @Arg("dateTo") @NotNull Date dateTo,
            @Arg("supplierFilter")     @Nullable Set<User> suppliers,
            @Arg("storeFilter")        @Nullable Set<Store> stores,
            @Arg("deviationFilter")    @Nullable Set<OrderDeviationType> deviationFilter
    ) {
        List<PurchasesDeviationsReportItem> result = Lists.newArrayList();
        DocumentsDao dao = RestoServiceLocator.get(DocumentsDao.class);
        // The order period and the ProductionOrderDocument period in the internal report are built
        // the same way, so both reports cover the same range for the same dates.
        IntervalCriteria<Date> period = IntervalCriteria.betweenIncludingLower(dateFrom, dateTo);

        // A null supplier or store set means no filtering on that field. An empty set rejects
        // every order, because contains is then always false.
        Collection<EdiOrderDocument> orders = dao.getDocumentsReadOnly(EdiOrderDocument.class, period).stream()
                //Фильтруем по проведенным документам
                .filter(order -> order.getStatus() == DocumentStatus.PROCESSED)
                //Фильтруем заказы по выбранным поставщикам и точкам
                .filter(order -> suppliers == null || suppliers.contains(order.getSeller()))
                .filter(order -> stores == null || stores.contains(order.getStore()))
                .collect(Collectors.toList());

        // Each order triggers its own invoice lookup. Only PROCESSED invoices are passed to the
        // builder, so unprocessed receipts do not count as deliveries.
        for (EdiOrderDocument order : orders) {
            //Предобработка - загрузка инвойсов, соответствующих текущему заказу
            //Фильтруем проведенные документы
            Set<EdiIncomingInvoice> orderInvoices = EdiOrderDocument.getInvoicesByOrderId(order.getId()).stream()
                    .filter(invoice -> invoice.getStatus() == DocumentStatus.PROCESSED)
                    .collect(Collectors.toSet());

            //Строим срез по одному ордеру
            PurchasesDeviationsReportBuilder builder = new PurchasesDeviationsReportBuilder(
                    order,
                    orderInvoices
            );
            // The rows built for one order are kept or dropped together, depending on whether that
            // order's rows match the deviation filter.
            List<PurchasesDeviationsReportItem> orderPurchases = builder.build();

            //Проверяем полученный набор строк по фильтру отклонений
            if (isOrderMatchDeviationFilter(orderPurchases, deviationFilter)) {
                result.addAll(orderPurchases);
            }
        }

        return result;
    }

    @Op
    @UsesDB(requiresSync = false)
    public static List<PurchasesDeviationsReportInternalItem> buildInternalPurchasesDeviationsReport(
            @Arg("dateFrom") @NotNull Date dateFrom,
            @Arg("dateTo")   @NotNull Date dateTo,
            @Arg("supplierFilter")     @Nullable Set<DepartmentEntity> departmentsTo,
            @Arg("storeFilter")        @Nullable Set<Store> stores,
            @Arg("franchiseSuppliers") @Nullable Set<User> franchiseSuppliers,
            @Arg("deviationFilter")    @Nullable Set<OrderDeviationType> deviationFilter
    ) {
        //Проверяем, что фильтр отклонений совпадает с "Только по кол-ву"
        if (deviationFilter != null && !deviationFilter.equals(Collections.singleton(OrderDeviationType.AMOUNT))) {
            throw DisplayableException.error(RestoServerErrors.ErrorNotSupportedDeviationFilter);
        }

        IntervalCriteria<Date> period = IntervalCriteria.betweenIncludingLower(dateFrom, dateTo);
        // Departments arrive through the remote argument "supplierFilter". A null set in any
        // filter disables that filter.
        List<ProductionOrderDocument> productionOrderDocuments = RestoServiceLocator.get(DocumentsDao.class).getDocumentsReadOnly(ProductionOrderDocument.class, period).stream()
                //Фильтруем только по проведенным документам
                .filter(doc -> doc.getStatus() == DocumentStatus.PROCESSED)
                .filter(doc -> {
                    //Есть подразделение-получатель и склад-отправитель
                    if (doc.getDepartmentTo() != null && doc.getStoreFrom() != null) {
                        // Documents that have both a receiving department and a sending store are
                        // judged by this branch only. Example: a document with a department, a
                        // store and a supplier ignores franchiseSuppliers entirely.
                        return (departmentsTo == null || departmentsTo.contains(doc.getDepartmentTo())) &&
                                (stores == null || stores.contains(doc.getStoreFrom()));
                    //Есть подразделение-получатель и поставщик
                    } else if (doc.getDepartmentTo() != null && doc.getSupplier() != null){
                        // Reached only when storeFrom is null, so the supplier is matched against
                        // franchiseSuppliers instead of the store filter.
                        return (departmentsTo == null || departmentsTo.contains(doc.getDepartmentTo())) &&
                                (franchiseSuppliers == null || franchiseSuppliers.contains(doc.getSupplier()));
                    //Нет подразделения-получателя, есть склад-отправитель и поставщик - не используем
                    } else if (doc.getDepartmentTo() == null && doc.getStoreFrom() != null && doc.getSupplier() != null) {
                        // This branch and the final else both reject the document, so documents
                        // without a receiving department never reach the report.
                        return false;
                    } else {
                        //Остальные документы не используем
                        return false;
                    }
                })
                .collect(Collectors.toList());

        PurchasesDeviationsInternalReportBuilder builder = new PurchasesDeviationsInternalReportBuilder(productionOrderDocuments);
        // The filter passed to the builder is either null or {AMOUNT}, as checked at the start of
        // this method.
        List<PurchasesDeviationsReportInternalItem> result = builder.build(deviationFilter);
        return result;
    }

    @Op
    public static void createExternalEdiSystem(@Arg("id")   @NotNull Guid id,
                                               @Arg("name") @NotNull String name) {
        // The id comes from the caller, and save is the only persistence step here.
        EdiSystem ediSystem = new EdiSystem(id, name);
        ediSystem.save();
    }

    @Op
    public static void updateExternalEdiSystem(@Arg("id")     @NotNull Guid id,
                                               @Arg("name")   @NotNull String name,
                                               @Arg("delete") boolean delete) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final EdiSystem ediSystem = entityManager.getStrict(EdiSystem.class, id);

        // The name is changed on every call, including for non-external systems when delete is
        // false, because the guards run only when deleting.
        ediSystem.setNameLocal(name);

        // Both guards run before setDeleted. A failing guard throws, so the deleted flag is left
        // unchanged.
        if (delete) {
            assertEdiSystemIsExternal(ediSystem);
            assertNoPendingOrders(ediSystem);
        }

        // Passing false clears the deleted flag, so the same call also restores a system.
        ediSystem.setDeleted(delete);
    }

    @Op
    public static void deleteOrRestoreEdiSystems(@Arg("ediSystems") @NotNull Collection<Guid> ediSystems,
                                                 @Arg("delete")    boolean delete) {
        // Each system is checked and marked in turn. A guard failure on one id throws after the
        // earlier ids in the collection were already marked.
        for (Guid ediSystemId : ediSystems) {
            final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            final EdiSystem ediSystem = entityManager.getStrict(EdiSystem.class, ediSystemId);

            if (delete) {
                assertEdiSystemIsExternal(ediSystem);
                assertNoPendingOrders(ediSystem);
            }

            ediSystem.setDeleted(delete);
        }
    }

    public static void assertEdiSystemIsExternal(@NotNull EdiSystem ediSystem) {
        // Any type other than external is refused, so only external systems can be deleted.
        if (ediSystem.getSystemType() != EdiSystemType.EXTERNAL_EDI_SYSTEM) {
            throw DisplayableException.error(RestoServerErrors.EdiSystemModificationNotAllowed);
        }
    }

    @Transactional
    public static void assertNoPendingOrders(@NotNull EdiSystem ediSystem) {
        final EdiDocumentsDao ediDocumentsDao = RestoServiceLocator.get(EdiDocumentsDao.class);
        // The second argument is null, and any incomplete order linked to this system blocks the
        // deletion.
        final Collection<EdiOrderDocument> documents = ediDocumentsDao.getOrdersNotComplete(ediSystem, null);

        if (!documents.isEmpty()) {
            // The message reports the system name and the count. Example: three incomplete orders
            // produce the error with the value 3.
            throw DisplayableException.error(RestoServerErrors.EdiSystemDeletingNotAllowed, ediSystem.getName(), documents.size());
        }
    }

    /**
     * Each filter condition is tested in turn, and the order matches if any one of them holds.
     */
    private static boolean isOrderMatchDeviationFilter(@NotNull Collection<PurchasesDeviationsReportItem> orderPurchases, @Nullable Collection<OrderDeviationType> deviationFilter) {
        // A filter that OrderDeviationType.isEmpty reports as empty accepts every order.
        if (OrderDeviationType.isEmpty(deviationFilter)) {
            return true;
        }
        // allMatch is true on an empty collection, so an order that produced no rows at all
        // matches NO_RECEIVES.
        if (deviationFilter.contains(OrderDeviationType.NO_RECEIVES) && orderPurchases.stream().allMatch(PurchasesDeviationsReportItem::hasNoReceives)) {
            return true;
        }
        // NO_DEVIATIONS needs at least one row that has receives, and no row with any type from
        // DEVIATION_TYPES. Example: two received rows with no deviations match.
        if (deviationFilter.contains(OrderDeviationType.NO_DEVIATIONS)
                && !orderPurchases.stream().allMatch(PurchasesDeviationsReportItem::hasNoReceives)
                && orderPurchases.stream().noneMatch(p -> OrderDeviationType.DEVIATION_TYPES.stream().anyMatch(p::hasDeviationsOf))) {
            return true;
        }
        // Only the selected types that are in DEVIATION_TYPES count. Example: a filter of {AMOUNT}
        // matches when any row hasDeviationsOf(AMOUNT), even if the other rows have none.
        return OrderDeviationType.DEVIATION_TYPES.stream().anyMatch(t -> deviationFilter.contains(t) &&
               orderPurchases.stream().anyMatch(p -> p.hasDeviationsOf(t)));
    }
}
