/*
 * Turns a balance reply received from EGAIS into a stored balance document with one item per
 * reported position. Each of the three handlers takes the received envelope and one parsed reply
 * variant, and looks up the document of a matching request by reply id. Without a match it either
 * drops the reply or creates a new document, depending on department resolution and a
 * configuration flag. All work for one reply runs inside a single lambda handed to
 * EntityManager.runTransacted. The two store variants create STORE documents whose items carry
 * both F1 and F2 ids, while the shop variant creates SHOP documents whose items carry none.
 */
package resto.external.egais.transfer.handlers;

import java.math.BigDecimal;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.external.egais.EgaisHelper;
import resto.external.egais.dao.LoadedEgaisBalanceDocumentsDao;
import resto.external.egais.dto.generated.ReplyRestsShopV2;
import resto.external.egais.dto.generated.ReplyRestsV2;
import resto.external.egais.dto.generated.ReplyRestsV3;
import resto.external.egais.dto.generated.ShopPositionTypeV2;
import resto.external.egais.dto.generated.StockPositionType2;
import resto.external.egais.dto.generated.StockPositionTypeV2;
import resto.external.egais.model.EgaisProductInfo;
import resto.external.egais.model.balance.EgaisBalanceDocument;
import resto.external.egais.model.balance.EgaisBalanceDocumentItem;
import resto.external.egais.model.balance.EgaisBalanceDocumentStatus;
import resto.external.egais.model.balance.EgaisBalanceDocumentType;
import resto.external.egais.model.numbers.EgaisDocumentNumberHelper;
import resto.external.egais.service.EgaisEntitiesService;
import resto.external.egais.transfer.EgaisReceivedData;
import resto.utils.log4j.RestoLogger;

/**
 * Обработчики ответа на запрос баланса
 */
public class EgaisBalancesProcessorHandlers {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Handles a V2 store balance reply; the executor assertion is checked before the transacted
     * block starts. Every early exit below is a return from the lambda, not from this method, so
     * control always comes back through runTransacted.
     */
    public static void processBalanceResponseStoreV2(@NotNull final EgaisReceivedData egaisReceivedData, @NotNull ReplyRestsV2 replyRests) {
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
        RestoServiceLocator.get(EntityManager.class).runTransacted(
                () -> {
                    // A null reply id cannot match any request, so balanceDocument stays null and
                    // the reply takes the unrequested path below.
                    String replyId = egaisReceivedData.getReplyId();
                    EgaisBalanceDocument balanceDocument = null;
                    if (replyId != null) {
                        balanceDocument = RestoServiceLocator.get(LoadedEgaisBalanceDocumentsDao.class).getEgaisBalanceByReplyId(replyId);
                    }
                    // The department check comes before the matched/unmatched split, so even a
                    // reply matched to a stored document by reply id is dropped when no department
                    // resolves from getSourceRarId().
                    Collection<DepartmentEntity> departments = EgaisHelper.tryResolveDepartmentsByFsRarId(egaisReceivedData.getSourceRarId());
                    if (departments.isEmpty()) {
                        LOG.warn.format("ReplyRestsV2 balances ignored without our request: replyId = '%s', " +
                                        "date %tF %<tT, %d positions", replyId, replyRests.getRestsDate(),
                                replyRests.getProducts().getStockPosition().size());
                        return;
                    }
                    // A second lookup asks for exactly one department; when it yields null despite
                    // a non-empty collection, the logged text treats this as too many matches,
                    // only a warning is written, and processing continues with a null department.
                    DepartmentEntity department = EgaisHelper.tryResolveSingleDepartment(egaisReceivedData.getSourceRarId());
                    if (department == null)
                        LOG.warn.format("Too many departments found for fsRarId %s: %s", egaisReceivedData.getSourceRarId(), departments);
                    // Without a matching document, isEgaisProcessDocumentsWithoutRequest decides:
                    // false drops the reply with an info message; true creates a fresh STORE
                    // document and records the reply's rests date as its incoming date.
                    if (balanceDocument == null) {
                        if (!RestoServiceLocator.get(RestoProperties.class).isEgaisProcessDocumentsWithoutRequest()) {
                            LOG.info.format("Skipping ReplyRestsV2 balances received without our request: replyId = '%s', " +
                                    "date %tF %<tT, %d positions.", replyId, replyRests.getRestsDate(),
                                    replyRests.getProducts().getStockPosition().size());
                            return;
                        }
                        LOG.warn.format("ReplyRestsV2 balances received without our request: replyId = '%s', " +
                                "date %tF %<tT, %d positions", replyId, replyRests.getRestsDate(),
                            replyRests.getProducts().getStockPosition().size());
                        balanceDocument =
                                new EgaisBalanceDocument(Guid.next(), EgaisBalanceDocumentType.STORE, true, egaisReceivedData.getSourceRarId(), department);
                        balanceDocument.setDateIncoming(replyRests.getRestsDate());
                        balanceDocument.setCreatedInfo(TerminalSessionImpl.getOperationInfo());
                        // The number is generated before the first save(), and the validating
                        // number save with a null second argument runs only after save() has
                        // stored the document; keep this order when changing document creation.
                        EgaisDocumentNumberHelper.generateAndSaveNewDocumentNumber(balanceDocument);
                        balanceDocument.save();
                        EgaisDocumentNumberHelper.saveDocumentNumberWithValidationThrowing(balanceDocument, null);
                    } else {
                        // For a document found by reply id, only the incoming date is refreshed
                        // here; its creation info and number are left untouched.
                        balanceDocument.setDateIncoming(replyRests.getRestsDate());
                        // The level check keeps String.format from building the message when debug
                        // output is off.
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(String.format("ReplyRestsV2 balances received for our request: replyId = '%s'," +
                                    " date %tF %<tT, %d positions", replyId, replyRests.getRestsDate(),
                                    replyRests.getProducts().getStockPosition().size()));
                        }
                    }
                    // New and matched documents then get the same treatment: the processing date
                    // also takes the rests date, the deleted flag is cleared, and modification
                    // info is stamped.
                    balanceDocument.setDateProcessedByEgais(replyRests.getRestsDate());
                    balanceDocument.setDeleted(false);
                    balanceDocument.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
                    // The item list is rebuilt between updating() and update(); clearing it first
                    // means a repeated reply for the same document replaces its items instead of
                    // appending to them.
                    balanceDocument.updating();
                    balanceDocument.getItems().clear();
                    for (StockPositionTypeV2 stockPosition : replyRests.getProducts().getStockPosition()) {
                        // Numbers are 1-based and follow the list size, so positions A, B, C
                        // become items 1, 2, 3; they stay consecutive only because the list was
                        // emptied just above.
                        int itemNum = balanceDocument.getItems().size() + 1;
                        EgaisProductInfo productInfo = EgaisEntityHandlers.toProductInfo(stockPosition.getProduct());
                        // Each position's AlcCode is passed to unDeleteProductEntitiesByCode
                        // before its item is built, once per position, even when the same code
                        // repeats.
                        EgaisEntitiesService.unDeleteProductEntitiesByCode(productInfo.getAlcCode());
                        BigDecimal amount = stockPosition.getQuantity();
                        // The raw quantity is kept alongside its conversion by
                        // calcAmountInPrimaryUnit, which gets the parsed product info and null as
                        // its third argument; both values go into the item.
                        BigDecimal amountInPrimaryUnit = EgaisHelper.calcAmountInPrimaryUnit(amount, productInfo, null);
                        // Store items copy the position's InformF1RegId and InformF2RegId values
                        // from the reply.
                        balanceDocument.getItems().add(new EgaisBalanceDocumentItem(Guid.next(), itemNum,
                                productInfo, amount, amountInPrimaryUnit, stockPosition.getInformF1RegId(),
                                stockPosition.getInformF2RegId()));
                    }
                    // The status becomes REPLY_RECEIVED only after update(), and
                    // updateProductV2IfApplicable runs last, inside the same lambda, on the
                    // document with its rebuilt items.
                    balanceDocument.update();
                    balanceDocument.setBalanceStatus(EgaisBalanceDocumentStatus.REPLY_RECEIVED);
                    EgaisQueryProcessorHandlers.updateProductV2IfApplicable(balanceDocument);
                }
        );
    }

    /**
     * Same flow as the V2 store handler, for ReplyRestsV3 replies with StockPositionType2
     * positions. The only differing guard is the executor assertion, which here is
     * assertNotInsideContext rather than the variant that also names a read-only context.
     */
    public static void processBalanceResponseStoreV3(@NotNull final EgaisReceivedData egaisReceivedData, @NotNull ReplyRestsV3 replyRests) {
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContext();
        RestoServiceLocator.get(EntityManager.class).runTransacted(
                () -> {
                    String replyId = egaisReceivedData.getReplyId();
                    EgaisBalanceDocument balanceDocument = null;
                    if (replyId != null) {
                        balanceDocument = RestoServiceLocator.get(LoadedEgaisBalanceDocumentsDao.class).getEgaisBalanceByReplyId(replyId);
                    }
                    Collection<DepartmentEntity> departments = EgaisHelper.tryResolveDepartmentsByFsRarId(egaisReceivedData.getSourceRarId());
                    // An empty department collection ends the lambda here whether or not
                    // balanceDocument was found by reply id.
                    if (departments.isEmpty()) {
                        LOG.warn.format("ReplyRestsV3 balances ignored without our request: replyId = '%s', " +
                                        "date %tF %<tT, %d positions", replyId, replyRests.getRestsDate(),
                                replyRests.getProducts().getStockPosition().size());
                        return;
                    }
                    DepartmentEntity department = EgaisHelper.tryResolveSingleDepartment(egaisReceivedData.getSourceRarId());
                    if (department == null)
                        LOG.warn.format("Too many departments found for fsRarId %s: %s", egaisReceivedData.getSourceRarId(), departments);
                    if (balanceDocument == null) {
                        // Unrequested V3 replies follow the same configuration switch; when
                        // processing is allowed, the created document's type is STORE, as for V2.
                        if (!RestoServiceLocator.get(RestoProperties.class).isEgaisProcessDocumentsWithoutRequest()) {
                            LOG.info.format("Skipping ReplyRestsV3 balances received without our request: replyId = '%s', " +
                                    "date %tF %<tT, %d positions.", replyId, replyRests.getRestsDate(),
                                    replyRests.getProducts().getStockPosition().size());
                            return;
                        }
                        LOG.warn.format("ReplyRestsV3 balances received without our request: replyId = '%s', " +
                                "date %tF %<tT, %d positions", replyId, replyRests.getRestsDate(),
                                replyRests.getProducts().getStockPosition().size());
                        balanceDocument =
                                new EgaisBalanceDocument(Guid.next(), EgaisBalanceDocumentType.STORE, true, egaisReceivedData.getSourceRarId(), department);
                        balanceDocument.setDateIncoming(replyRests.getRestsDate());
                        balanceDocument.setCreatedInfo(TerminalSessionImpl.getOperationInfo());
                        EgaisDocumentNumberHelper.generateAndSaveNewDocumentNumber(balanceDocument);
                        balanceDocument.save();
                        EgaisDocumentNumberHelper.saveDocumentNumberWithValidationThrowing(balanceDocument, null);
                    } else {
                        balanceDocument.setDateIncoming(replyRests.getRestsDate());
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(String.format("ReplyRestsV3 balances received for our request: replyId = '%s'," +
                                    " date %tF %<tT, %d positions", replyId, replyRests.getRestsDate(),
                                    replyRests.getProducts().getStockPosition().size()));
                        }
                    }
                    // From here the V3 path matches V2 step by step: clear the items, number them
                    // from 1, convert each quantity.
                    balanceDocument.setDateProcessedByEgais(replyRests.getRestsDate());
                    balanceDocument.setDeleted(false);
                    balanceDocument.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
                    balanceDocument.updating();
                    balanceDocument.getItems().clear();
                    // V3 positions still expose both F1 and F2 ids, which are copied into each
                    // item.
                    for (StockPositionType2 stockPosition : replyRests.getProducts().getStockPosition()) {
                        int itemNum = balanceDocument.getItems().size() + 1;
                        EgaisProductInfo productInfo = EgaisEntityHandlers.toProductInfo(stockPosition.getProduct());
                        EgaisEntitiesService.unDeleteProductEntitiesByCode(productInfo.getAlcCode());
                        BigDecimal amount = stockPosition.getQuantity();
                        BigDecimal amountInPrimaryUnit = EgaisHelper.calcAmountInPrimaryUnit(amount, productInfo, null);
                        balanceDocument.getItems().add(new EgaisBalanceDocumentItem(Guid.next(), itemNum,
                                productInfo, amount, amountInPrimaryUnit, stockPosition.getInformF1RegId(),
                                stockPosition.getInformF2RegId()));
                    }
                    // Same closing order as V2: update(), then REPLY_RECEIVED, then
                    // updateProductV2IfApplicable, which is called for V3 documents too.
                    balanceDocument.update();
                    balanceDocument.setBalanceStatus(EgaisBalanceDocumentStatus.REPLY_RECEIVED);
                    EgaisQueryProcessorHandlers.updateProductV2IfApplicable(balanceDocument);
                }
        );
    }

    /**
     * Shop variant: reads getShopPosition() instead of getStockPosition() and creates SHOP
     * documents when unrequested replies are allowed. It uses the same executor assertion as the
     * V2 store handler.
     */
    public static void processBalanceResponseShopV2(@NotNull final EgaisReceivedData egaisReceivedData, @NotNull ReplyRestsShopV2 replyRests) {
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
        RestoServiceLocator.get(EntityManager.class).runTransacted(
                () -> {
                    String replyId = egaisReceivedData.getReplyId();
                    EgaisBalanceDocument balanceDocument = null;
                    if (replyId != null) {
                        balanceDocument = RestoServiceLocator.get(LoadedEgaisBalanceDocumentsDao.class).getEgaisBalanceByReplyId(replyId);
                    }
                    Collection<DepartmentEntity> departments = EgaisHelper.tryResolveDepartmentsByFsRarId(egaisReceivedData.getSourceRarId());
                    // Position counts in this handler's log messages come from the shop position
                    // list.
                    if (departments.isEmpty()) {
                        LOG.warn.format("ReplyRestsShopV2 balances ignored without our request: replyId = '%s', " +
                                        "date %tF %<tT, %d positions", replyId, replyRests.getRestsDate(),
                                replyRests.getProducts().getShopPosition().size());
                        return;
                    }
                    DepartmentEntity department = EgaisHelper.tryResolveSingleDepartment(egaisReceivedData.getSourceRarId());
                    if (department == null)
                        LOG.warn.format("Too many departments found for fsRarId %s: %s", egaisReceivedData.getSourceRarId(), departments);
                    if (balanceDocument == null) {
                        if (!RestoServiceLocator.get(RestoProperties.class).isEgaisProcessDocumentsWithoutRequest()) {
                            LOG.info.format("Skipping ReplyRestsShopV2 balances received without our request: replyId = '%s', " +
                                    "date %tF %<tT, %d positions", replyId, replyRests.getRestsDate(),
                                    replyRests.getProducts().getShopPosition().size());
                            return;
                        }
                        LOG.warn.format("ReplyRestsShopV2 balances received without our request: replyId = '%s', " +
                                "date %tF %<tT, %d positions", replyId, replyRests.getRestsDate(),
                                replyRests.getProducts().getShopPosition().size());
                        // Created documents get type SHOP; numbering, saving and the null second
                        // argument to the validating save match the store handlers.
                        balanceDocument =
                                new EgaisBalanceDocument(Guid.next(), EgaisBalanceDocumentType.SHOP, true, egaisReceivedData.getSourceRarId(), department);
                        balanceDocument.setDateIncoming(replyRests.getRestsDate());
                        balanceDocument.setCreatedInfo(TerminalSessionImpl.getOperationInfo());
                        EgaisDocumentNumberHelper.generateAndSaveNewDocumentNumber(balanceDocument);
                        balanceDocument.save();
                        EgaisDocumentNumberHelper.saveDocumentNumberWithValidationThrowing(balanceDocument, null);
                    } else {
                        balanceDocument.setDateIncoming(replyRests.getRestsDate());
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(String.format("ReplyRestsShopV2 balances received for our request: replyId = '%s'," +
                                    " date %tF %<tT, %d positions", replyId, replyRests.getRestsDate(),
                                    replyRests.getProducts().getShopPosition().size()));
                        }
                    }
                    balanceDocument.setDateProcessedByEgais(replyRests.getRestsDate());
                    balanceDocument.setDeleted(false);
                    balanceDocument.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
                    balanceDocument.updating();
                    balanceDocument.getItems().clear();
                    // F1 and F2 ids are not read from shop positions, so both are passed as null
                    // to the item constructor; numbering and primary-unit conversion are the same
                    // as for store items.
                    for (ShopPositionTypeV2 shopPosition : replyRests.getProducts().getShopPosition()) {
                        int itemNum = balanceDocument.getItems().size() + 1;
                        EgaisProductInfo productInfo = EgaisEntityHandlers.toProductInfo(shopPosition.getProduct());
                        EgaisEntitiesService.unDeleteProductEntitiesByCode(productInfo.getAlcCode());
                        BigDecimal amount = shopPosition.getQuantity();
                        BigDecimal amountInPrimaryUnit = EgaisHelper.calcAmountInPrimaryUnit(amount, productInfo, null);
                        balanceDocument.getItems().add(new EgaisBalanceDocumentItem(Guid.next(), itemNum,
                                productInfo, amount, amountInPrimaryUnit, null, null));
                    }
                    // The closing product update runs for shop documents as well, after the status
                    // is set.
                    balanceDocument.update();
                    balanceDocument.setBalanceStatus(EgaisBalanceDocumentStatus.REPLY_RECEIVED);
                    EgaisQueryProcessorHandlers.updateProductV2IfApplicable(balanceDocument);
                }
        );
    }
}
