/*
 * Access to the back-office documents: by id, by period, by departments and status, by number, and
 * the few dedicated queries (automatic documents, returns of an invoice, unprocessed sales and
 * write-offs, item costs). Implemented over the database (DbDocumentsDao), over the documents held
 * in memory (LoadedDocuments) and over both (AllDocuments).
 */
package resto.back.documents;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.base.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.ReturnedInvoice;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.production.ProductionOrderDocument;
import resto.db.Guid;
import resto.front.User;
import resto.front.processing.PartiallyProcessableDocument;
import resto.index.IntervalCriteria;

public interface DocumentsDao {

    @Nullable
    <T extends AbstractDocument<?>> T getDocument(Class<T> cls, Guid id);

    /** Applies the getter to the document with the given id, or answers null when there is none. */
    @Nullable
    <TDoc extends AbstractDocument<?>, TResult> TResult getFromDocument(@NotNull Class<TDoc> cls, @NotNull Guid id,
                                                                        @NotNull Function<TDoc, TResult> getter);

    /** Documents of the period as copies that the caller may change. */
    <T extends AbstractDocument<?>> Collection<T> getDocumentsCopy(Class<T> cls, IntervalCriteria<Date> dateCriteria);

    /** Documents of the period, not to be changed by the caller. */
    <T extends AbstractDocument<?>> Collection<T> getDocumentsReadOnly(Class<T> cls, IntervalCriteria<Date> dateCriteria);

    <T extends AbstractDocument<?>> Collection<T> getDocumentsByDepartmentsAndStatus(@NotNull Class<T> cls,
                                                                                     @NotNull IntervalCriteria<Date> dateCriteria,
                                                                                     @NotNull Collection<DepartmentEntity> departments,
                                                                                     @Nullable Set<DocumentStatus> statuses);

    <T extends AbstractInvoiceDocument<?>> Collection<T> getProcessedInvoicesByDepartmentsAndSupplier(@NotNull Class<T> cls,
                                                                                                      @NotNull IntervalCriteria<Date> dateCriteria,
                                                                                                      @Nullable Collection<DepartmentEntity> departments,
                                                                                                      @Nullable User supplier);

    Collection<PartiallyProcessableDocument<?, ?>> getNotEditableAutomaticDocuments(@NotNull IntervalCriteria<Date> dateCriteria,
                                                                                    @NotNull DepartmentEntity department);

    Collection<ReturnedInvoice> getProcessedReturnedInvoicesByIncomingInvoice(@NotNull Guid incomingInvoiceId);

    List<ProductionOrderDocument> getAllProductionOrderDocumentsByOriginalId(@NotNull Guid originalId);

    boolean existNotProcessedSalesDocuments(@NotNull IntervalCriteria<Date> interval, @Nullable Set<Store> stores);

    boolean existNotProcessedWriteoffDocuments(@NotNull IntervalCriteria<Date> interval, @Nullable Set<Store> stores);

    /** Cost of each item of the document, by item id. */
    Map<Guid, BigDecimal> getDocumentItemsCosts(Guid documentId);

    @NotNull
    Collection<AbstractDocument> getDocumentByNumber(@NotNull DocumentType type, @NotNull String number);
}
