/*
 * Turns an incoming inventory DTO into a document, saves it through DocumentsApiHelper and reports
 * expected, actual and difference figures per product. Both entry points run inside
 * EntityManager.callTransacted and first let DocumentsConverter build the document; a non-null
 * validation result from that step ends processing early. The import path keeps the saved
 * document. The REST check path saves inside a nested transaction and, on success, throws
 * IncomingInventoryCheckExpectedException so that transaction is undone, then answers with the
 * items carried by the exception. Both paths get their figures from
 * buildIncomingInventoryResultItems, which reads the transactions recorded for the document.
 */
package resto.api.v1.document;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.tuple.Pair;
import org.javatuples.Triplet;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.api.v1.document.dto.IncomingInventoryDto;
import resto.api.v1.document.dto.IncomingInventoryValidationResultDto;
import resto.api.v1.document.dto.IncomingInventoryValidationResultItemDto;
import resto.api.v1.dto.IdCodeNameDto;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.LoadedTransactions;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentValidationResult;
import resto.back.store.IncomingInventory;
import resto.back.store.IncomingInventoryItem;
import resto.back.store.Product;
import resto.back.store.ProductInventoryCorrection;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Transactional;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

/**
 * Импорт документов инвентаризации
 *
 */
@Path("documents/check")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class IncomingInventoryImportApiService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Импортирует документ инвентаризации в систему
     *
     * @param documentDto - документ
     * @return - результат валидации и обработки документа
     */
    protected static IncomingInventoryValidationResultDto importIncomingInventory(IncomingInventoryDto documentDto) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.callTransacted(() -> {
            // The triplet holds a validation failure, the built document and its target status;
            // the last two are used only when the first is null.
            Triplet<DocumentValidationResult, IncomingInventory, DocumentStatus> creationResult = DocumentsConverter.createIncomingInventory(documentDto);
            DocumentValidationResult validationResult = creationResult.getValue0();
            if (validationResult != null) {
                return new IncomingInventoryValidationResultDto(validationResult);
            }
            IncomingInventory incomingInventory = creationResult.getValue1();
            DocumentStatus status = creationResult.getValue2();
            try {
                // Items are built only after a valid save, because the builder reads the
                // transactions recorded against this document.
                DocumentValidationResult processingResult = DocumentsApiHelper.saveAndFixDocumentNumber(incomingInventory, status);
                if (processingResult.isValid()) {
                    List<IncomingInventoryValidationResultItemDto> itemDtos = buildIncomingInventoryResultItems(incomingInventory);
                    return new IncomingInventoryValidationResultDto(
                            true, false, incomingInventory.getDocumentNumber(), null, null,
                            null, new IdCodeNameDto(incomingInventory.getStore()), incomingInventory.getDateIncoming(),
                            itemDtos);
                } else {
                    return new IncomingInventoryValidationResultDto(processingResult);
                }
            } catch (Exception ex) {
                // Checked exceptions cannot leave the lambda directly, so any failure is passed
                // through RestoException.rethrow.
                throw RestoException.rethrow(ex);
            }
        });
    }

    /**
     * Выполняет проверку переданного документа из {@link IncomingInventoryDto}, но не сохраняет его в БД,
     * если только такое не произошло случайно. Возвращает результат валидации и обработки документа.
     *
     * @param documentDto - документ для сохранения
     * @return - результат валидации и обработки документа
     */
    @POST
    @Path("incomingInventory")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @NotNull
    public IncomingInventoryValidationResultDto checkIncomingInventory(IncomingInventoryDto documentDto) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        IncomingInventoryValidationResultDto dto = em.callTransacted(() -> {
            Triplet<DocumentValidationResult, IncomingInventory, DocumentStatus> creationResult = DocumentsConverter.createIncomingInventory(documentDto);
            DocumentValidationResult validationResult = creationResult.getValue0();
            if (validationResult != null) {
                return new IncomingInventoryValidationResultDto(validationResult);
            }
            IncomingInventory incomingInventory = creationResult.getValue1();
            DocumentStatus status = creationResult.getValue2();
            try {
                // The inner transaction holds the save so that throwing out of it discards the
                // saved document, while the outer lambda still catches the exception and returns
                // normally.
                return em.callTransacted(() -> {
                    DocumentValidationResult processingResult = DocumentsApiHelper.saveAndFixDocumentNumber(incomingInventory, status);
                    if (processingResult.isValid()) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(String.format(
                                    "Document '%s' validated successfully, rolling back inner transaction as planned",
                                    processingResult.getDocumentNumber())
                            );
                        }
                        // если успешно проверили документ, бросаем специальное исключение, чтобы снаружи создать
                        // результат и откатить транзакцию - чтобы ничего не сохранилось
                        throw new IncomingInventoryCheckExpectedException(
                                buildIncomingInventoryResultItems(incomingInventory)
                        );
                    } else {
                        // An invalid save returns normally, so the inner transaction is not rolled
                        // back by the exception path on this branch.
                        return new IncomingInventoryValidationResultDto(processingResult);
                    }
                });
            } catch (IncomingInventoryCheckExpectedException e) {
                // Success reply built outside the inner transaction from the exception's items and
                // the document object's in-memory number, store and date.
                return new IncomingInventoryValidationResultDto(
                        true, false, incomingInventory.getDocumentNumber(), null, null,
                        null, new IdCodeNameDto(incomingInventory.getStore()), incomingInventory.getDateIncoming(),
                        e.getItemDtos());
            } catch (Exception ex) {
                // Any other failure, including from the inner transaction, is rethrown and leaves
                // the outer callTransacted.
                throw RestoException.rethrow(ex);
            }
        });
        return dto;
    }

    @Transactional
    private static List<IncomingInventoryValidationResultItemDto> buildIncomingInventoryResultItems(@NotNull IncomingInventory incomingInventory) {
        // The same DAO serves two kinds of lookup: transactions of this document, and total amount
        // and sum at a date, store and product.
        TransactionsDao transactionsDao = RestoServiceLocator.get(LoadedTransactions.class);
        AmountMap<Product, BigDecimal> differenceAmounts = AmountMap.newInstance();
        AmountMap<Product, BigDecimal> differenceSums = AmountMap.newInstance();
        // корректировки исходящего остатка
        for (AccountingTransaction transaction : transactionsDao.getByDocument(incomingInventory)) {
            // Only inventory corrections feed the differences; each one lowers its product's
            // difference. For example, a correction with amountFrom 3 and sum 30 for product P
            // gives differences of -3 and -30.
            if (transaction instanceof ProductInventoryCorrection && transaction.getType() == TransactionType.INVENTORY_CORRECTION) {
                differenceAmounts.subtract(transaction.getProductFrom(), transaction.getAmountFrom());
                differenceSums.subtract(transaction.getProductFrom(), transaction.getSum());
            } else {
                // Other transaction kinds are only logged and add nothing to either difference
                // map.
                LOG.warn.format("Not supported inventory transaction type: %s", transaction);
            }
        }

        // Products come from the document itself, so a product with corrections but no document
        // line gets no result item.
        Map<Product, Pair<BigDecimal, IncomingInventoryItem>> productToActualAmountMap = incomingInventory.getProductToAmountMap(null);
        List<IncomingInventoryValidationResultItemDto> itemDtos = new ArrayList<>();
        for (Map.Entry<Product, Pair<BigDecimal, IncomingInventoryItem>> entry : productToActualAmountMap.entrySet()) {
            Product product = entry.getKey();
            BigDecimal actualAmount = entry.getValue().getLeft();
            // Expected figures are read at the document's incoming date and store, once per
            // product, so each line costs two DAO queries.
            BigDecimal expectedAmount = transactionsDao.getTotalAmount(
                    incomingInventory.getDateIncoming(), incomingInventory.getStore(), product);
            BigDecimal expectedSum = transactionsDao.getTotalSum(
                    incomingInventory.getDateIncoming(), incomingInventory.getStore(), product);
            // Differences are looked up by product in the maps filled above; several corrections
            // for one product have already been summed there.
            IncomingInventoryValidationResultItemDto itemDto = new IncomingInventoryValidationResultItemDto(
                    new IdCodeNameDto(product), expectedAmount, expectedSum, actualAmount,
                    differenceAmounts.getAmount(product), differenceSums.getAmount(product));
            itemDtos.add(itemDto);
        }
        return itemDtos;
    }
}
