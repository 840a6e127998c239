/*
 * Applies one status change or save to many documents, giving each document its own transaction so
 * that one failure never undoes the others. Each remote operation picks a function (process, undo
 * process, delete, restore or update) and hands it to performGroupedDocumentOperation. That method
 * loads or receives the documents and calls doGroupedDocumentOperation once per document.
 * doGroupedDocumentOperation runs the function in a store session that uses permissions and the
 * caller's warning setting. It turns every runtime failure into a DocumentValidationResult for
 * that document and rolls back only that document's transaction, so the caller gets a map from
 * document id to result instead of one exception.
 */
package resto.back.documents;

import com.google.common.base.Function;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.store.CostPriceItemValidationException;
import resto.back.store.NegativeStoreBalanceException;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.menu.TimeTableIntersectionException;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.core.EntityUtil;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.AbstractMemoryEntityManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.ServiceMethodCaller;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "documentGroupOperation")
public class DocumentGroupOperationService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Only documents implementing ProcessableDocument can be processed. Any other type raises
     * IllegalArgumentException, which doGroupedDocumentOperation reports through its
     * RuntimeException branch as an unknown error. PROCESS is the only operation that passes the
     * extra true flag to saveDocumentWithStatus.
     */
    private final static Function<AbstractDocument<?>, DocumentValidationResult> PROCESS =
            document -> {
                if (!(document instanceof ProcessableDocument)) {
                    throw new IllegalArgumentException("Cannot process document that is not instance of ProcessableDocument");
                }

                // Each status operation saves the object returned by EntityUtil.deepClone, not the
                // instance it was given, so the document that was loaded or passed in is not
                // itself handed to DocumentService.
                final AbstractDocument<?> documentDeepClone =
                        EntityUtil.deepClone((AbstractDocument<?>) document);

                return DocumentService.saveDocumentWithStatus(documentDeepClone, DocumentStatus.PROCESSED, true);
            };

    /**
     * Undoing processing is allowed only from PROCESSED and moves the document back to NEW. Any
     * other status raises Document_must_have_state_processed, which becomes that document's failed
     * result.
     */
    private final static Function<AbstractDocument<?>, DocumentValidationResult> UNPROCESS =
            document -> {
                if (document.getStatus() != DocumentStatus.PROCESSED) {
                    throw DisplayableException.error(RestoServerErrors.Document_must_have_state_processed);
                }

                final AbstractDocument<?> documentDeepClone =
                        EntityUtil.deepClone((AbstractDocument<?>) document);

                return DocumentService.saveDocumentWithStatus(documentDeepClone, DocumentStatus.NEW);
            };

    /**
     * Deletion accepts every status except DELETED, so NEW and PROCESSED documents both end up
     * DELETED. Deleting the same document twice fails with Document_is_already_deleted.
     */
    private final static Function<AbstractDocument<?>, DocumentValidationResult> DELETE =
            document -> {
                if (document.getStatus() == DocumentStatus.DELETED) {
                    throw DisplayableException.error(RestoServerErrors.Document_is_already_deleted);
                }

                final AbstractDocument<?> documentDeepClone =
                        EntityUtil.deepClone((AbstractDocument<?>) document);

                return DocumentService.saveDocumentWithStatus(documentDeepClone, DocumentStatus.DELETED);
            };

    /**
     * Restoring reverses DELETE and always returns the document to NEW, even if it was processed
     * before it was deleted.
     */
    private final static Function<AbstractDocument<?>, DocumentValidationResult> RESTORE =
            document -> {
                if (document.getStatus() != DocumentStatus.DELETED) {
                    throw DisplayableException.error(RestoServerErrors.Document_must_have_state_deleted);
                }

                final AbstractDocument<?> documentDeepClone =
                        EntityUtil.deepClone((AbstractDocument<?>) document);

                return DocumentService.saveDocumentWithStatus(documentDeepClone, DocumentStatus.NEW);
            };

    /**
     * Unlike the status operations, UPDATE checks no status and saves the given document itself,
     * without a deep clone, through saveOrUpdateDocument with a null second argument.
     */
    private final static Function<AbstractDocument<?>, DocumentValidationResult> UPDATE =
            document -> DocumentService.saveOrUpdateDocument(document, null);

    /**
     * These remote operations run without an outer transaction, because each document gets its own
     * transaction inside doGroupedDocumentOperation.
     */
    @Op
    @NotTransacted
    public static Map<Guid, DocumentValidationResult> processDocuments(@Arg("documentIds") Map<Guid, DocumentType> documentIds) {
        return performGroupedDocumentOperation(documentIds, PROCESS);
    }

    @Op
    @NotTransacted
    public static Map<Guid, DocumentValidationResult> undoProcessDocuments(@Arg("documentIds") Map<Guid, DocumentType> documentIds) {
        return performGroupedDocumentOperation(documentIds, UNPROCESS);
    }

    @Op
    @NotTransacted
    public static Map<Guid, DocumentValidationResult> deleteIncomingDocuments(@Arg("documentIds") Map<Guid, DocumentType> documentIds) {
        return performGroupedDocumentOperation(documentIds, DELETE);
    }

    @Op
    @NotTransacted
    public static Map<Guid, DocumentValidationResult> unDeleteIncomingDocuments(@Arg("documentIds") Map<Guid, DocumentType> documentIds) {
        return performGroupedDocumentOperation(documentIds, RESTORE);
    }

    @Op
    @NotTransacted
    public static Map<Guid, DocumentValidationResult> updateDocuments(@Arg("documents") List<AbstractDocument> documents) {
        // The caller supplies full documents rather than ids, so this goes to the List overload,
        // which does no loading.
        return performGroupedDocumentOperation(documents, UPDATE);
    }

    /**
     * Runs the same loop as the id-based overload, but over documents that were already supplied.
     * Results are keyed by document id, so two entries with the same id leave only the later
     * result. An empty list gives an empty map.
     */
    private static Map<Guid, DocumentValidationResult> performGroupedDocumentOperation(List<AbstractDocument> documents,
                                                                                       Function<AbstractDocument<?>, DocumentValidationResult> documentOperation) {

        @SuppressWarnings("unchecked")
        final RestoExecutor restoExecutor = RestoServiceLocator.get(RestoExecutor.class);
        // The check runs once, before the loop, so the condition is enforced before any document
        // is touched.
        restoExecutor.assertNotInsideContextAndReadonlyContext();

        // The warning setting is read once from the caller's validation context and passed into
        // every per-document store session, so all documents are validated with the same setting.
        final boolean enableWarnings =
                ServiceMethodCaller.getValidationContext().isEnableWarnings();

        final Map<Guid, DocumentValidationResult> validationResult = new HashMap<>();
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        for (AbstractDocument<?> document : documents) {
            final DocumentValidationResult result = doGroupedDocumentOperation(document, entityManager, enableWarnings, documentOperation);
            validationResult.put(document.getId(), result);
        }

        return validationResult;
    }


    /**
     * Loads each document by id, using the class that its DocumentType maps to, and processes
     * documents in the iteration order of documentIds. Loading happens outside
     * doGroupedDocumentOperation, so a load failure is not turned into a result. It escapes and
     * ends the call, while documents handled earlier keep their committed changes.
     */
    public static Map<Guid, DocumentValidationResult> performGroupedDocumentOperation(
            Map<Guid, DocumentType> documentIds,
            Function<AbstractDocument<?>, DocumentValidationResult> documentOperation) {

        @SuppressWarnings("unchecked")
        final RestoExecutor restoExecutor = RestoServiceLocator.get(RestoExecutor.class);
        restoExecutor.assertNotInsideContextAndReadonlyContext();

        final boolean enableWarnings =
                ServiceMethodCaller.getValidationContext().isEnableWarnings();

        final Map<Guid, DocumentValidationResult> validationResult = new HashMap<>();
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);

        for (Map.Entry<Guid, DocumentType> item : documentIds.entrySet()) {

            final Guid documentId = item.getKey();
            final Class<? extends AbstractDocument<?>> documentClass = item.getValue().getDocumentClass();
            final AbstractDocument<?> document;

            // Menu change documents are read through the in-memory cache when
            // getMenuChangeDocumentLoadDaysOffset is zero or more. This path casts the
            // EntityManager to AbstractMemoryEntityManager and runs the lookup inside
            // callTransacted. A negative offset falls back to getStrict, like every other document
            // type.
            if (documentClass.equals(TreeMenuChangeDocument.class) && restoProperties.getMenuChangeDocumentLoadDaysOffset() >= 0) {
                document = entityManager.callTransacted(() -> {
                    final AbstractDocument<?> cachedDocument =
                            ((AbstractMemoryEntityManager) entityManager).getOrLoadCachedEntity(documentClass, documentId);
                    // A document missing from the cache raises RestoException naming the class's
                    // simple name and the id.
                    if (cachedDocument == null) {
                        throw RestoException.format("Cannot find entity of class %s with id %s", documentClass.getSimpleName(), documentId);
                    }
                    return cachedDocument;
                });

            } else {
                document = entityManager.getStrict(documentClass, documentId);
            }

            final DocumentValidationResult result = doGroupedDocumentOperation(document,
                    entityManager, enableWarnings, documentOperation);

            validationResult.put(document.getId(), result);
        }

        return validationResult;
    }

    /**
     * Runs one operation on one document in a fresh transaction and catches every RuntimeException
     * the operation raises. There are three outcomes: the operation's own result, a success result
     * with the document number when the operation returns null, or a failure result built from the
     * caught exception.
     */
    private static DocumentValidationResult doGroupedDocumentOperation(final AbstractDocument document,
                                                                       final EntityManager entityManager,
                                                                       final boolean enableWarnings,
                                                                       final Function<AbstractDocument<?>, DocumentValidationResult> documentOperation) {
        // A one-element array is used because the lambdas below cannot assign a local variable but
        // still have to pass the result out.
        final DocumentValidationResult[] validationResult = new DocumentValidationResult[1];
        validationResult[0] = null;
        final Guid documentId = document.getId();

        entityManager.runWithNewTransaction(() -> {
            try {
                // Every session enables permissions and uses the shared warning flag, so each
                // document is checked the same way.
                StoreSessionTemplate.create()
                        .enablePermissions()
                        .setEnableWarnings(enableWarnings)
                        .exec(() -> {
                            validationResult[0] = documentOperation.apply(document);
                            // A null result from the operation counts as success and is replaced
                            // by a result carrying the document number and true.
                            if (validationResult[0] == null) {
                                validationResult[0] = new DocumentValidationResult(document.getDocumentNumber(), true);
                            }
                        });
            } catch (NegativeStoreBalanceException | CostPriceItemValidationException e) { // документ не сохранился из-за нехватки остатков или себестоимости
                // Java tries catch clauses in order, so these store-balance and cost-price
                // failures are matched before the broader DisplayableException and
                // RuntimeException clauses. They are recorded with their exception and are not
                // logged.
                validationResult[0] = new DocumentValidationResult(document.getDocumentNumber(), e);
                // Each failure branch rolls back the current transaction, so nothing the failed
                // operation wrote is committed when runWithNewTransaction finishes.
                entityManager.rollbackCurrentTransaction();
            } catch (TimeTableIntersectionException e) { // расписания пересеклись
                String warnMessage = String.format("Time table intersection while processing document №%s (id: %s)", document.getDocumentNumber(), documentId);
                // Time table intersections are logged only at debug level, while the failures
                // handled below are logged as warnings.
                if (LOG.isDebugEnabled()) {
                    LOG.debug(warnMessage, e);
                }
                validationResult[0] = new DocumentValidationResult(document.getDocumentNumber(), e);
                entityManager.rollbackCurrentTransaction();
            } catch (DisplayableException e) {
                final String warnMessage = String.format("An error occurred while processing document №%s (id: %s)", document.getDocumentNumber(), documentId);
                //другие ошибки
                LOG.warn(warnMessage, e);
                validationResult[0] = new DocumentValidationResult(document.getDocumentNumber(), e);
                entityManager.rollbackCurrentTransaction();
            } catch (RuntimeException e) {
                final String warnMessage = String.format("Unknown error occurred while processing document №%s (id: %s)", document.getDocumentNumber(), documentId);
                //прочие ошибки
                LOG.warn(warnMessage, e);
                // Unexpected exceptions reach the client only as the localized Error_unknown
                // message, and the stack trace goes only to the log.
                validationResult[0] = new DocumentValidationResult(
                        document.getDocumentNumber(),
                        LocalizationUtil.getMessage(RestoServerErrors.Error_unknown));
                entityManager.rollbackCurrentTransaction();
            }
        });

        return validationResult[0];
    }
}
