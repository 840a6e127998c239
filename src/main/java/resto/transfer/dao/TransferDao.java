/*
 * Defines the database reads that the transfer module uses: mapping elements, invoices looked up
 * by number, closed cash sessions and their events, and document headers. The nullable arguments
 * act as optional filters in the shown implementation.
 */
package resto.transfer.dao;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.CloseSessionEvent;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.Guid;
import resto.event.RestoEvent;
import resto.front.User;
import resto.transfer.MappingElement;
import resto.transfer.documents.ExternalDocument;
import resto.transfer.documents.ExternalDocumentType;

public interface TransferDao {
    @NotNull Collection<MappingElement> getMappingElements();

    @NotNull <T extends AbstractInvoiceDocument<?>> Collection<T> getInvoiceDocuments(@NotNull Class<T> cls, @NotNull String documentNumber, @Nullable LocalDate documentDate, @Nullable User supplier, @Nullable Store store);

    /**
     * This parameter is named ids here. The implementation calls it elementTypes and matches it
     * against the element type of each mapping element.
     */
    @NotNull Collection<MappingElement> getMappingElements(@NotNull String transferType, @Nullable List<String> ids, @Nullable Collection<Conception> conceptions);

    @NotNull Collection<CloseSessionEvent> findSessions(int sessionNumber, int cashRegNumber, @Nullable DepartmentEntity department, @Nullable Conception conception);

    @NotNull Collection<RestoEvent> getSessionEvents(@NotNull Guid sessionId);

    Collection<ExternalDocument> getDocumentHeaders(@NotNull Set<ExternalDocumentType> types, boolean inOpenedPeriod);
}
