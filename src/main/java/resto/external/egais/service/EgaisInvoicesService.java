/*
 * Exposes two remote operations, under the name egaisInvoices, for EGAIS invoices: one loads a
 * stored invoice by id, and the other fills in product links on an invoice the caller passes in
 * and returns that same object. Both first require the CAN_EDIT_EGAIS_DOCUMENTS permission, so a
 * caller without it fails at the permission check before any lookup or linking happens.
 */
package resto.external.egais.service;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.external.egais.model.EgaisAbstractInvoice;
import resto.external.egais.transfer.EgaisInvoiceItemsLinker;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;

/**
 * Информация об операции:
 * загрузка и обработка ТТН ЕГАИС: сервис
 */
@RemoteService(name = "egaisInvoices")
public class EgaisInvoicesService {
    /**
     * Возвращает ТТН ЕГАИС по ID
     *
     * @param id идентификатор ТТН ЕГАИС
     * @return  ТТН ЕГАИС
     */
    @Op
    @NotNull
    public static EgaisAbstractInvoice getEgaisInvoice(@Arg("id") @NotNull Guid id) {
        // The permission is checked before the lookup, so an unauthorised call never reaches the
        // entity manager.
        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.getStrict(EgaisAbstractInvoice.class, id);
    }

    /**
     * Connects egais items with rms items using supplier price list.
     *
     * @param egaisInvoice egais invoice with items
     * @param date  date of supplier price list to use
     * @return egais invoices with linked items
     */
    @Op
    @NotTransacted
    @NotNull
    public static EgaisAbstractInvoice linkProductsBySupplierPriceList(
            @Arg("egaisInvoice") @NotNull EgaisAbstractInvoice egaisInvoice,
            @Arg("date") @NotNull Date date) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

        // The passed invoice is changed in place and returned. The operation is marked
        // @NotTransacted and nothing here saves the invoice, so the linked result goes back only
        // to the caller.
        EgaisInvoiceItemsLinker.linkProductsBySupplierPriceList(egaisInvoice, date);

        return egaisInvoice;
    }
}
