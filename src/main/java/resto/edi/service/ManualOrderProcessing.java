/*
 * Moves a non-server EDI order by hand through PROCESSED, CONFIRMED, DESPATCHED and EXECUTED,
 * saving each step with mergeSaveOrUpdate. Despatch and execute refuse orders for which
 * isEdiDocument is true, while confirm does not check this. The entry methods use switch
 * fall-through, so an order at an earlier status is carried through every step in between.
 * Despatch can also build and save an invoice through ManualInvoiceProcessing.
 */
package resto.edi.service;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.documents.DocumentStatus;
import resto.core.RestoServiceLocator;
import resto.db.AbstractMemoryEntityManager;
import resto.db.SystemOnlyChangesFilter;
import resto.edi.documents.EdiIncomingInvoice;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.EdiOrderItem;
import resto.edi.documents.EdiOrderItemStatus;
import resto.edi.documents.EdiOrderStatus;
import resto.edi.documents.processing.EdiDocumentException;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class ManualOrderProcessing {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Only PROCESSED orders can be confirmed; any other status throws EdiDocumentException with
     * the current status in its message.
     */
    public static void manualOrderConfirm(@NotNull EdiOrderDocument order) {
        if (order.getEdiStatus() == EdiOrderStatus.PROCESSED) {
            manualOrderConfirmInternal(order);
        } else {
            throw new EdiDocumentException(order,
                    LocalizationUtil.getMessage(RestoServerErrors.ErrorDocumentManualConfirm, order.getEdiStatus()));
        }
    }

    /**
     * Copies every ordered value into its confirmed counterpart and marks each line ACCEPTED. A
     * later confirmed invoice therefore keeps every line that has a non-zero amount, using the
     * ordered figures.
     */
    private static void manualOrderConfirmInternal(@NotNull EdiOrderDocument order) {
        // The item edits happen between updating() and update(); the status change follows and is
        // saved with mergeSaveOrUpdate.
        order.updating();

        for (EdiOrderItem item : order.getItems()) {
            item.setConfirmedSum(item.getSum());
            item.setConfirmedAmount(item.getAmount());
            item.setConfirmedAmountInPrimaryUnits(item.getAmountInPrimaryUnits());
            item.setConfirmedSumVAT(item.getSumWithVAT());
            item.setConfirmedComment(item.getComment());
            item.setConfirmedPrice(item.getPrice());
            item.setConfirmedPriceVAT(item.getPriceWithVAT());
            item.setConfirmedEdiAmountUnit(item.getEdiAmountUnit());
            item.setConfirmedOnePlaceAmount(item.getOnePlaceAmount());
            item.setStatus(EdiOrderItemStatus.ACCEPTED);
        }
        order.update();

        order.setEdiStatus(EdiOrderStatus.CONFIRMED);
        order.mergeSaveOrUpdate();
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Order %s is confirmed manually", order));
        }
    }

    @Nullable
    public static EdiIncomingInvoice manualOrderDespatch(@NotNull EdiOrderDocument order, boolean isCreateInvoice) {
        // The message shows the order's EDI number and date, and requireNonNull expects such an
        // order to have an EDI id.
        if (order.isEdiDocument()) {
            throw new EdiDocumentException(order, LocalizationUtil.getMessage(
                    RestoServerErrors.ErrorDocumentManualOperation,
                    order.getStatus(), Objects.requireNonNull(order.getEdiId()).getNumber(),
                    DateUtils.DATE_FORMAT.format(order.getEdiId().getDate())
            ));
        }
        switch (order.getEdiStatus()) {
            // There is no break, so a PROCESSED order is confirmed and then falls into the
            // despatch branch. It ends DESPATCHED with both steps saved. Any other status,
            // DESPATCHED included, throws.
            case PROCESSED:
                manualOrderConfirmInternal(order);
            case CONFIRMED:
                return manualOrderDespatchInternal(order, isCreateInvoice);
            default:
                throw new EdiDocumentException(order, LocalizationUtil.getMessage(
                        RestoServerErrors.ErrorDocumentManualDespatch, order.getEdiStatus()));
        }
    }

    @Nullable
    private static EdiIncomingInvoice manualOrderDespatchInternal(@NotNull EdiOrderDocument order,
                                                                  boolean createInvoice) {
        order.updating();
        // The DESPATCHED status is saved before the invoice is built, so createInvoice sees it and
        // can fall back to ordered lines when no confirmed line remains.
        order.setEdiStatus(EdiOrderStatus.DESPATCHED);
        order.mergeSaveOrUpdate();
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Order %s is despatched manually%s",
                    order, createInvoice ? " with creating invoice" : ""));
        }
        if (createInvoice) {
            EdiIncomingInvoice invoice = ManualInvoiceProcessing.createInvoice(order, null, null);
            // The invoice is saved as NEW here; createInvoice returns it unsaved.
            invoice.saveWithStatus(DocumentStatus.NEW);
            // In an open period, the order is saved again with a bumped revision. In a closed
            // period, the order is not saved again. Instead, if the cached instance is a different
            // object, its business fields must equal this order's, or a RestoException is thrown.
            if (order.isInOpenPeriod()) {
                // bump the order revision after the invoice is saved
                order.updating();
                order.bumpRevision();
                order.mergeSaveOrUpdate();
            } else {
                AbstractMemoryEntityManager memoryManager = RestoServiceLocator.get(AbstractMemoryEntityManager.class);
                EdiOrderDocument cachedInstance = memoryManager.getOrLoadCachedEntity(
                        EdiOrderDocument.class, order.getId());
                if (cachedInstance != order) {
                    SystemOnlyChangesFilter filter = RestoServiceLocator.get(SystemOnlyChangesFilter.class);
                    if (!filter.isBusinessFieldsEqual(order, cachedInstance, true)) {
                        throw RestoException.format("Referenced entity in closed period was unexpectedly changed," +
                                " it differs from its cached version. %s.", order);
                    }
                }
            }
            return invoice;
        }
        return null;
    }

    /**
     * Falls through the same way as despatch. A PROCESSED order is confirmed, then despatched
     * without an invoice, then executed. A DESPATCHED order goes straight to execution. The
     * returned status is read back after the save.
     */
    public static EdiOrderStatus manualOrderExecute(@NotNull EdiOrderDocument order) {
        if (order.isEdiDocument()) {
            throw new EdiDocumentException(order, LocalizationUtil.getMessage(
                    RestoServerErrors.ErrorDocumentManualOperation,
                    order.getStatus(), Objects.requireNonNull(order.getEdiId()).getNumber(),
                    DateUtils.DATE_FORMAT.format(order.getEdiId().getDate())
            ));
        }
        switch (order.getEdiStatus()) {
            case PROCESSED:
                manualOrderConfirmInternal(order);
            case CONFIRMED:
                manualOrderDespatchInternal(order, false);
            case DESPATCHED:
                break;
            default:
                throw new EdiDocumentException(order, LocalizationUtil.getMessage(
                        RestoServerErrors.ErrorDocumentManualExecuting, order.getEdiStatus()));
        }
        manualOrderExecuteInternal(order);
        return order.getEdiStatus();
    }

    /**
     * Sets and saves EXECUTED without any status check of its own; manualOrderExecute has already
     * done that check.
     */
    private static void manualOrderExecuteInternal(EdiOrderDocument order) {
        order.setEdiStatus(EdiOrderStatus.EXECUTED);
        order.mergeSaveOrUpdate();
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Order %s is executed manually", order));
        }
    }

}
