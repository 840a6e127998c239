/*
 * Handles supplier acknowledgements of EDI orders in transactions. An original-order ack moves
 * TO_SEND to SENT and records the send time. A cancellation ack clears the send date of a canceled
 * order. On a canceled order, a non-null sentDate thus marks a cancellation still waiting for its
 * ack. Repeated acks are logged and change nothing, and acks in any other state throw
 * DisplayableApiException listing the allowed states.
 */
package resto.api.v1.edi.process;

import com.google.common.collect.Lists;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.api.DisplayableApiException;
import resto.db.Transactional;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.EdiOrderStatus;
import resto.utils.log4j.RestoLogger;

public class EdiApiOrderProcessor {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Уведомление о том, что заказ получен в поставщике. Данная функция (транзакция) переводит ПЭ в статус "SENT" */
    @Transactional
    public static void processOrderOriginalAck(@NotNull EdiOrderDocument order) {
        // Only TO_SEND changes status. A repeat ack in SENT is logged and ignored.
        switch (order.getEdiStatus()) {
            case TO_SEND:
                LOG.info(String.format("Order acknowledged by external EDI system: %s ", order));
                order.setEdiStatus(EdiOrderStatus.SENT);
                order.setSentDate(new Date());
                break;
            case SENT:
                LOG.warn.format("Order repeatedly acknowledged by external EDI system: %s", order);
                break;
            case CANCELED:
                // The date is set only if missing, so a later cancellation ack has a date to
                // clear.
                if (order.getSentDate()==null) {
                    LOG.warn.format("Canceled order acknowledged by external EDI system: %s", order);
                    order.setSentDate(new Date());
                } else {
                    LOG.warn.format("Canceled order repeatedly acknowledged by external EDI system: %s", order);
                }
                break;
            default:
                throw new DisplayableApiException(String.format("Failed to ack order from state %s. Order must be in one of the states: %s",
                        order.getEdiStatus(),
                        Lists.newArrayList(EdiOrderStatus.TO_SEND, EdiOrderStatus.SENT, EdiOrderStatus.CANCELED)));
        }
    }

    /** Уведомление о том, что заказ на отмену в поставщике получен. Данная функция (транзакция) сбрасывает дату отправки отмененного заказа */
    @Transactional
    public static void processOrderCancelAck(@NotNull EdiOrderDocument order) {
        switch (order.getEdiStatus()) {
            case CANCELED:
                // A null sentDate means the cancellation was already acknowledged; otherwise it is
                // cleared here.
                if (order.getSentDate()==null) {
                    LOG.warn.format("Order cancellation repeatedly acknowledged by external EDI system: %s", order);
                } else {
                    LOG.info(String.format("Order cancellation acknowledged by external EDI system: %s", order));
                    order.setSentDate(null);
                }
                break;
            default:
                throw new DisplayableApiException(String.format("Failed to ack order cancellation from state %s. Order must be in one of the states: %s",
                        order.getEdiStatus(),
                        Lists.newArrayList(EdiOrderStatus.CANCELED)));
        }
    }

}
