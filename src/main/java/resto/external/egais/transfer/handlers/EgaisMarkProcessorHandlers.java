/*
 * Turns EGAIS mark balance replies into a stored mark balance document and then has that document
 * reprocess locally. Both handlers refuse to run inside an executor context or a read-only one,
 * and do all their work in one transaction. They find the document that was waiting for the reply
 * by its reply id and resolve the department from the sender's RAR id. If no waiting document
 * exists and the setting allows it, they create and number a new one. In both cases the document's
 * dates, status and items are overwritten from the reply before it is saved.
 */
package resto.external.egais.transfer.handlers;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBElement;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.external.egais.EgaisHelper;
import resto.external.egais.dao.LoadedEgaisInternalDocumentsDao;
import resto.external.egais.dto.generated.AMCforDocType;
import resto.external.egais.dto.generated.Amccat;
import resto.external.egais.dto.generated.ReplyRestBCode;
import resto.external.egais.dto.generated.ReplyRestBCodeV2;
import resto.external.egais.model.EgaisInternalDocumentStatus;
import resto.external.egais.model.entities.EgaisQueryParameter;
import resto.external.egais.model.markinfo.EgaisMark;
import resto.external.egais.model.markinfo.EgaisMarkBalanceQuery;
import resto.external.egais.model.markinfo.EgaisMarkBalanceQueryItem;
import resto.external.egais.model.numbers.EgaisDocumentNumberHelper;
import resto.external.egais.transfer.EgaisReceivedData;
import resto.utils.log4j.RestoLogger;

/**
 * Holder of static handlers only; the logger is the only shared state.
 */
public class EgaisMarkProcessorHandlers {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static void processReplyRestBCode(@NotNull EgaisReceivedData egaisReceivedData,
                                             @NotNull ReplyRestBCode replyRests) {
        RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        // Checked before the transaction is opened, so a call made from within an executor context
        // or a read-only one fails instead of writing from there.
        executor.assertNotInsideContextAndReadonlyContext();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Lookup, creation, numbering and item replacement all run in this one transaction, so
        // they are committed or lost together.
        em.runTransacted(() -> {
            String replyId = egaisReceivedData.getReplyId();
            EgaisMarkBalanceQuery balanceDocument = null;
            // A reply without a reply id cannot match a request, so it skips the lookup and is
            // handled as unrequested.
            if (replyId != null) {
                // The cast assumes the document stored for this reply id is a mark balance query;
                // any other document type throws ClassCastException here.
                balanceDocument = (EgaisMarkBalanceQuery) RestoServiceLocator.get(LoadedEgaisInternalDocumentsDao.class)
                        .getEgaisDocumentByReplyId(replyId);
            }
            // An empty result means no department here has the sender's RAR id, so the reply is
            // logged and dropped even when a waiting document was found.
            Collection<DepartmentEntity> departments = EgaisHelper.tryResolveDepartmentsByFsRarId(egaisReceivedData.getSourceRarId());
            if (departments.isEmpty()) {
                LOG.warn.format(
                        "ReplyRestBCode balances received without our request: replyId = '%s', date %tF %<tT, %d positions",
                        replyId, replyRests.getRestsDate(), replyRests.getMarkInfo().size());
                return;
            }
            // Null when the RAR id maps to several departments; processing still goes on, and a
            // document created below then gets a null department.
            DepartmentEntity department = EgaisHelper.tryResolveSingleDepartment(egaisReceivedData.getSourceRarId());
            if (department == null) {
                LOG.warn.format("Too many departments found for fsRarId %s: %s",
                        egaisReceivedData.getSourceRarId(), departments);
            }
            if (balanceDocument == null) {
                // With the setting off, unrequested replies are only logged at info level and
                // discarded.
                if (!RestoServiceLocator.get(RestoProperties.class).isEgaisProcessDocumentsWithoutRequest()) {
                    LOG.info.format(
                            "Skipping ReplyRestBCode balances received without our request: replyId = '%s', date %tF %<tT, %d positions",
                            replyId, replyRests.getRestsDate(), replyRests.getMarkInfo().size());
                    return;
                }

                LOG.warn.format(
                        "ReplyRestBCode balances received without our request: replyId = '%s', date %tF %<tT, %d positions",
                        replyId, replyRests.getRestsDate(), replyRests.getMarkInfo().size());
                // The TreeMap keeps the parameter codes sorted, which fixes their order when the
                // parameters are later assembled into a query.
                TreeMap<String, String> parameters = new TreeMap<>();
                parameters.put(EgaisQueryParameter.BY_FORM2.getCode(), replyRests.getInform2RegId());
                parameters.put(EgaisQueryParameter.BY_CATERING.getCode(), "true");
                balanceDocument = new EgaisMarkBalanceQuery(
                        Guid.next(),
                        EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS,
                        true,
                        egaisReceivedData.getSourceRarId(),
                        department,
                        parameters);
                balanceDocument.setDateIncoming(replyRests.getRestsDate());
                balanceDocument.setCreatedInfo(TerminalSessionImpl.getOperationInfo());
                // The number is generated before the first save and saved again with validation
                // after it, so a validation failure throws inside the transaction and the new
                // document is not committed.
                EgaisDocumentNumberHelper.generateAndSaveNewDocumentNumber(balanceDocument);
                balanceDocument.save();
                EgaisDocumentNumberHelper.saveDocumentNumberWithValidationThrowing(balanceDocument, null);
            } else {
                // For a requested document only the incoming date changes here; its parameters and
                // department stay as they were set when the request was made.
                balanceDocument.setDateIncoming(replyRests.getRestsDate());
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format(
                            "ReplyRestBCode balances received for our request: replyId = '%s', date %tF %<tT, %d positions",
                            replyId, replyRests.getRestsDate(), replyRests.getMarkInfo().size()));
                }
            }

            // Both paths meet here: the document is marked processed, undeleted if it had been
            // deleted, and stamped with the current operation.
            balanceDocument.setDateProcessedByEgais(replyRests.getRestsDate());
            balanceDocument.setStatus(EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS);
            balanceDocument.setDeleted(false);
            balanceDocument.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
            // The items are rebuilt between this updating() call and the update() call below.
            balanceDocument.updating();

            // Old items are removed first, so a repeated reply replaces the balance instead of
            // adding to it.
            balanceDocument.getItems().clear();
            List<EgaisMark> marks = new ArrayList<>();
            // Marks from all positions are flattened into one list; for example, positions with 3
            // and 2 marks give a single item numbered 1 that holds 5 marks and has no volume.
            for (AMCforDocType amcForDocType : replyRests.getMarkInfo()) {
                marks.addAll(amcForDocType.getAmc().stream()
                        .map(EgaisMark::new)
                        .collect(Collectors.toList()));
            }
            EgaisMarkBalanceQueryItem item = new EgaisMarkBalanceQueryItem(
                    Guid.next(),
                    1,
                    replyRests.getInform2RegId(),
                    null,
                    marks);
            balanceDocument.getItems().add(item);
            balanceDocument.update();

            // Runs after update(), so local reprocessing sees the newly built items.
            balanceDocument.reprocessLocal();
        });
    }

    /**
     * Same flow as processReplyRestBCode; only the item building differs, because each mark in a
     * V2 reply can carry its own volume.
     */
    public static void processReplyRestBCodeV2(@NotNull EgaisReceivedData egaisReceivedData,
                                               @NotNull ReplyRestBCodeV2 replyRests) {
        RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        executor.assertNotInsideContextAndReadonlyContext();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(() -> {
            String replyId = egaisReceivedData.getReplyId();
            EgaisMarkBalanceQuery balanceDocument = null;
            if (replyId != null) {
                balanceDocument = (EgaisMarkBalanceQuery) RestoServiceLocator.get(LoadedEgaisInternalDocumentsDao.class)
                        .getEgaisDocumentByReplyId(replyId);
            }
            Collection<DepartmentEntity> departments = EgaisHelper.tryResolveDepartmentsByFsRarId(egaisReceivedData.getSourceRarId());
            if (departments.isEmpty()) {
                LOG.warn.format(
                        "ReplyRestBCodeV2 balances ignored without our request: replyId = '%s', date %tF %<tT, %d positions",
                        replyId, replyRests.getRestsDate(), replyRests.getMarkInfo().size());
                return;
            }
            DepartmentEntity department = EgaisHelper.tryResolveSingleDepartment(egaisReceivedData.getSourceRarId());
            if (department == null) {
                LOG.warn.format("Too many departments found for fsRarId %s: %s",
                        egaisReceivedData.getSourceRarId(), departments);
            }
            if (balanceDocument == null) {
                if (!RestoServiceLocator.get(RestoProperties.class).isEgaisProcessDocumentsWithoutRequest()) {
                    LOG.info.format(
                            "Skipping ReplyRestBCodeV2 balances received without our request: replyId = '%s', date %tF %<tT, %d positions",
                            replyId, replyRests.getRestsDate(), replyRests.getMarkInfo().size());
                    return;
                }

                LOG.warn.format(
                        "ReplyRestBCodeV2 balances received without our request: replyId = '%s', date %tF %<tT, %d positions",
                        replyId, replyRests.getRestsDate(), replyRests.getMarkInfo().size());
                TreeMap<String, String> parameters = new TreeMap<>();
                parameters.put(EgaisQueryParameter.BY_FORM2.getCode(), replyRests.getInform2RegId());
                parameters.put(EgaisQueryParameter.BY_CATERING.getCode(), "true");
                balanceDocument = new EgaisMarkBalanceQuery(
                        Guid.next(),
                        EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS,
                        true,
                        egaisReceivedData.getSourceRarId(),
                        department,
                        parameters);
                balanceDocument.setDateIncoming(replyRests.getRestsDate());
                balanceDocument.setCreatedInfo(TerminalSessionImpl.getOperationInfo());
                EgaisDocumentNumberHelper.generateAndSaveNewDocumentNumber(balanceDocument);
                balanceDocument.save();
                EgaisDocumentNumberHelper.saveDocumentNumberWithValidationThrowing(balanceDocument, null);
            } else {
                balanceDocument.setDateIncoming(replyRests.getRestsDate());
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format(
                            "ReplyRestBCode balances received for our request: replyId = '%s', date %tF %<tT, %d positions",
                            replyId, replyRests.getRestsDate(), replyRests.getMarkInfo().size()));
                }
            }

            balanceDocument.setDateProcessedByEgais(replyRests.getRestsDate());
            balanceDocument.setStatus(EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS);
            balanceDocument.setDeleted(false);
            balanceDocument.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
            balanceDocument.updating();

            balanceDocument.getItems().clear();
            // Items are numbered from 1 in reply order, and the item for marks without a volume
            // takes the next free number.
            int num = 1;
            List<EgaisMark> marksWithNoVolume = new ArrayList<>();
            for (AMCforDocType amcForDocType : replyRests.getMarkInfo()) {
                for (Amccat amccat : amcForDocType.getAmccat()) {
                    EgaisMark mark = new EgaisMark(amccat.getAmc());
                    JAXBElement<BigInteger> volumeElement = amccat.getAmcvol();
                    // A missing volume element and an element with a null value are treated alike:
                    // the mark goes to the shared volume-less item.
                    if (volumeElement == null || volumeElement.getValue() == null) {
                        marksWithNoVolume.add(mark);
                        continue;
                    }
                    BigInteger volume = volumeElement.getValue();
                    // One item per mark that has a volume; intValue() keeps only the low 32 bits
                    // of the BigInteger.
                    EgaisMarkBalanceQueryItem item = new EgaisMarkBalanceQueryItem(
                            Guid.next(),
                            num++,
                            replyRests.getInform2RegId(),
                            volume.intValue(),
                            Collections.singletonList(mark));
                    balanceDocument.getItems().add(item);
                }
            }
            // Example: marks A with volume 500, B without a volume and C with volume 700 give item
            // 1 holding A with 500, item 2 holding C with 700, and item 3 holding B with no
            // volume.
            if (!marksWithNoVolume.isEmpty()) {
                EgaisMarkBalanceQueryItem item = new EgaisMarkBalanceQueryItem(
                        Guid.next(),
                        num,
                        replyRests.getInform2RegId(),
                        null,
                        marksWithNoVolume);
                balanceDocument.getItems().add(item);
            }
            balanceDocument.update();

            balanceDocument.reprocessLocal();
        });
    }

}
