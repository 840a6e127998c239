/*
 * Lookups of EDI orders and incoming invoices by their EDI identity, by linked order and by send
 * state, plus the predefined Kontur EDI system. LoadedEdiDocumentsDao serves them from memory.
 */
package resto.edi.documents.dao;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.edi.documents.EdiDocumentIdentifier;
import resto.edi.documents.EdiIncomingInvoice;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.systems.EdiSystem;
import resto.front.User;

public interface EdiDocumentsDao {

    @NotNull
    EdiSystem getKonturEdiSystem();

    @Nullable
    EdiOrderDocument getEdiOrder(@NotNull EdiSystem ediSystem, @NotNull EdiDocumentIdentifier ediId);

    /**
     * Для системы Контур поставщик всегда передается как null.
     */
    @Nullable
    EdiIncomingInvoice getEdiInvoice(@NotNull EdiSystem ediSystem, @Nullable User supplier, @NotNull EdiDocumentIdentifier ediId);

    @NotNull
    Set<EdiIncomingInvoice> getEdiInvoicesByOrderId(@NotNull Guid orderId);

    /**
     * Заказы, ожидающие отправки в EDI-систему; при seller == null - по всем поставщикам.
     */
    @NotNull
    List<EdiOrderDocument> getOrdersToSend(@NotNull EdiSystem ediSystem, @Nullable User seller);

    /**
     * Незавершенные заказы; при seller == null - по всем поставщикам.
     */
    @NotNull
    List<EdiOrderDocument> getOrdersNotComplete(@NotNull EdiSystem ediSystem, @Nullable User seller);
}
