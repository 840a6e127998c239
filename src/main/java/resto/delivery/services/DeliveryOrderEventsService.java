/*
 * Records audit events for delivery orders. Each public fire method creates a UserEventBuilder
 * with a fixed event type and adds event-specific attributes. Most of them also call
 * setCommonFields to attach a snapshot of the order. The event from getEvent is then saved through
 * the session returned by HibernateSession.get(). getEvent is always called only after every
 * attribute has been set. setCommonFields decides which terminal or channel made the change, and
 * it flattens items into text through printDeliveryOrderItems. getOpinionMarksDescription does the
 * same for survey marks. All methods are static and share no state, so calls can come in any
 * order.
 */
package resto.delivery.services;

import com.google.common.base.Strings;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateSession;
import resto.delivery.order.DeliveryOrder;
import resto.delivery.order.DeliveryOrderItem;
import resto.delivery.order.DeliveryOrderItemModifier;
import resto.delivery.paymentitem.DeliveryPaymentItem;
import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.terminal.dao.DeliveryTerminalDao;
import resto.event.UserEventBuilder;
import resto.front.User;
import resto.front.customer.Customer;
import resto.front.survey.SurveyType;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.rpc.RefuseWhileStarting;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;

@RemoteService(name = "deliveryOrderEventsService")
@RefuseWhileStarting
public class DeliveryOrderEventsService {
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(write = true, requiresSync = false)
    public static void fireDeliveryOrderViewed(@Arg("deliveryOrder") DeliveryOrder deliveryOrder) {
        final UserEventBuilder userEventBuilder = new UserEventBuilder("deliveryOrderViewed");
        // With a null source key, the modifying terminal is taken from the order's last modifying
        // node. It is labelled as API only when the order is external and not assigned.
        setCommonFields(deliveryOrder, userEventBuilder, null);
        HibernateSession.get().save(userEventBuilder.getEvent());
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(write = true, requiresSync = false)
    public static void fireDeliveryOrdersExcelExported() {
        // No order is involved, so setCommonFields is skipped. The saved event carries only its
        // type.
        final UserEventBuilder userEventBuilder = new UserEventBuilder("deliveryOrdersExcelExport");
        HibernateSession.get().save(userEventBuilder.getEvent());
    }

    @UsesDB(write = true, requiresSync = false)
    public static void fireDeliveryProblemChanged(@NotNull final DeliveryOrder deliveryOrder, @Nullable final String sourcekey) {
        final UserEventBuilder userEventBuilder = new UserEventBuilder("deliveryProblemChanged");
        setCommonFields(deliveryOrder, userEventBuilder, sourcekey);

        HibernateSession.get().save(userEventBuilder.getEvent());
    }

    @UsesDB(write = true, requiresSync = false)
    public static void fireDeliveryCreatedToBlackListUser(@NotNull final DeliveryOrder deliveryOrder) {
        final UserEventBuilder userEventBuilder = new UserEventBuilder("deliveryOrderCreatedToBlackListUser");
        setCommonFields(deliveryOrder, userEventBuilder, null);
        // The reason is attached only when the order has a customer and that customer has black
        // list info. Otherwise the event is saved without a blackListReason attribute.
        if (deliveryOrder.getCustomer() != null && deliveryOrder.getCustomer().getBlackListInfo() != null) {
            userEventBuilder.setAttribute("blackListReason", deliveryOrder.getCustomer().getBlackListInfo().getBlackListReason());
        }

        HibernateSession.get().save(userEventBuilder.getEvent());
    }

    @UsesDB(write = true, requiresSync = false)
    public static void fireDeliveryCreated(@NotNull final DeliveryOrder deliveryOrder) {
        final UserEventBuilder userEventBuilder = new UserEventBuilder("deliveryOrderCreated");
        // The order's own source key is passed in. So an order that has one is attributed to the
        // API and gets a deliverySourceKey attribute.
        setCommonFields(deliveryOrder, userEventBuilder, deliveryOrder.getSourceKey());

        HibernateSession.get().save(userEventBuilder.getEvent());
    }

    @UsesDB(write = true, requiresSync = false)
    public static void fireDeliveryConfirmed(@NotNull final DeliveryOrder deliveryOrder) {
        final UserEventBuilder userEventBuilder = new UserEventBuilder("deliveryOrderConfirmed");
        // Like creation, this uses the order's stored source key rather than a caller-supplied
        // one.
        setCommonFields(deliveryOrder, userEventBuilder, deliveryOrder.getSourceKey());

        HibernateSession.get().save(userEventBuilder.getEvent());
    }

    @UsesDB(write = true, requiresSync = false)
    public static void fireDeliveryEdited(@NotNull final DeliveryOrder deliveryOrder, @Nullable String sourcekey) {
        final UserEventBuilder userEventBuilder = new UserEventBuilder("deliveryOrderEdited");
        // The caller supplies the source key, so the same order can be logged as edited from a
        // terminal or through the API.
        setCommonFields(deliveryOrder, userEventBuilder, sourcekey);

        HibernateSession.get().save(userEventBuilder.getEvent());
    }

    @UsesDB(write = true, requiresSync = false)
    public static void fireDeliverySplit(@NotNull final DeliveryOrder deliveryOrder) {
        final UserEventBuilder userEventBuilder = new UserEventBuilder("deliveryOrderSplit");
        setCommonFields(deliveryOrder, userEventBuilder, null);

        HibernateSession.get().save(userEventBuilder.getEvent());
    }

    @UsesDB(write = true, requiresSync = false)
    public static void fireDeliveryCancelled(@NotNull final DeliveryOrder deliveryOrder) {
        final UserEventBuilder userEventBuilder = new UserEventBuilder("deliveryOrderCancelled");
        setCommonFields(deliveryOrder, userEventBuilder, null);

        HibernateSession.get().save(userEventBuilder.getEvent());
    }

    public static void fireDeliveryEmergencyClosed(@NotNull final DeliveryOrder deliveryOrder) {
        final UserEventBuilder userEventBuilder = new UserEventBuilder("deliveryEmergencyClosed");
        setCommonFields(deliveryOrder, userEventBuilder, null);

        HibernateSession.get().save(userEventBuilder.getEvent());
    }

    @UsesDB(write = true, requiresSync = false)
    public static void fireDeliveryMoved(@NotNull final DeliveryOrder deliveryOrder, @NotNull DeliveryTerminal deliveryTerminalFrom, @NotNull DeliveryTerminal deliveryTerminalTo) {
        final UserEventBuilder userEventBuilder = new UserEventBuilder("deliveryOrderMoved");
        // Common fields describe the order's current state. The from and to terminals are added
        // separately, and getName is called on both without a null check.
        setCommonFields(deliveryOrder, userEventBuilder, null);

        userEventBuilder.setAttribute("deliveryTerminalFrom", deliveryTerminalFrom.getName());
        userEventBuilder.setAttribute("deliveryTerminalTo", deliveryTerminalTo.getName());

        HibernateSession.get().save(userEventBuilder.getEvent());
    }

    @UsesDB(write = true, requiresSync = false)
    public static void fireDeliveryOrderTypeChanged(@NotNull final DeliveryOrder deliveryOrder) {
        final UserEventBuilder userEventBuilder = new UserEventBuilder("deliveryOrderTypeChanged");
        setCommonFields(deliveryOrder, userEventBuilder, null);

        HibernateSession.get().save(userEventBuilder.getEvent());
    }

    @UsesDB(write = true, requiresSync = false)
    public static void fireDeliverySetActualTimeFailed(@NotNull final DeliveryOrder deliveryOrder, @NotNull final String sourceKey, @NotNull Date actualDeliveryTime) {
        // This uses a generic external event type rather than a delivery-specific one. The
        // delivery is identified only through the common fields added below.
        final UserEventBuilder builder = new UserEventBuilder("externalMiddleSeverityEvent");

        builder.setAttribute("externalEventSender", sourceKey);
        builder.setAttribute("externalEventType", LocalizationUtil.getMessage(RestoServerResources.ExternalEventType_SetActualDeliveryTimeFailed));
        // The comment holds the actual delivery time that failed to be set, formatted with
        // DateUtils.DATETIME_FORMAT.
        builder.setAttribute("comment", DateUtils.DATETIME_FORMAT.format(actualDeliveryTime));

        // sourceKey is required here, so any non-empty key makes setCommonFields record the
        // modifying terminal as the API label.
        setCommonFields(deliveryOrder, builder, sourceKey);

        HibernateSession.get().save(builder.getEvent());
    }

    @UsesDB(write = true, requiresSync = false)
    public static void fireCustomerOpinionChanged(@NotNull final DeliveryOrder deliveryOrder, @Nullable String sourcekey) {
        final UserEventBuilder userEventBuilder = new UserEventBuilder("customerOpinionChanged");
        setCommonFields(deliveryOrder, userEventBuilder, sourcekey);

        // The marks are flattened into one string, for example "<courier label>: 4.50; <operator
        // label>: 5.00; <food label>: 3.75;". The comment is stored unchanged, even if it is null.
        userEventBuilder.setAttribute("customerOpinionMarks", getOpinionMarksDescription(deliveryOrder));
        userEventBuilder.setAttribute("customerOpinionComment", deliveryOrder.getOpinionComment());

        HibernateSession.get().save(userEventBuilder.getEvent());
    }

    @UsesDB(write = true, requiresSync = false)
    public static void fireDeliveryDeletedExternalPayment(@NotNull final DeliveryOrder deliveryOrder,
                                                          @NotNull final DeliveryPaymentItem paymentItem) {

        // A null delivery number is recorded as an empty string rather than null.
        final String orderNum = deliveryOrder.getDeliveryNumber() == null ? "" : deliveryOrder.getDeliveryNumber();
        // The user of the current terminal session is preferred. When there is none, the order's
        // delivery operator is used, which may itself be null.
        User auth = TerminalSessionImpl.getUserSafe();
        if (auth == null) {
            auth = deliveryOrder.getDeliveryOperator();
        }

        final UserEventBuilder userEventBuilder = new UserEventBuilder("deletedExternalPayment");
        setCommonFields(deliveryOrder, userEventBuilder, deliveryOrder.getSourceKey());

        userEventBuilder.setAttribute("orderId", deliveryOrder.getOrderId());
        userEventBuilder.setAttribute("orderNum", orderNum);
        userEventBuilder.setAttribute("auth", auth);
        userEventBuilder.setAttribute("sum", paymentItem.getSum());

        HibernateSession.get().save(userEventBuilder.getEvent());
    }

    /**
     * Each average is printed with two decimals after its localized survey type name. Pairs are
     * separated by "; " and the string ends with ";". String.format uses the default locale, so
     * the decimal separator may be a comma.
     */
    private static String getOpinionMarksDescription(DeliveryOrder deliveryOrder) {
        final StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s: %.2f; ", LocalizationUtil.getEnumName(SurveyType.COURIER), deliveryOrder.getAvgCourierMark()));
        sb.append(String.format("%s: %.2f; ", LocalizationUtil.getEnumName(SurveyType.DELIVERY_OPERATOR), deliveryOrder.getAvgOperatorMark()));
        sb.append(String.format("%s: %.2f;", LocalizationUtil.getEnumName(SurveyType.DELIVERY_FOOD), deliveryOrder.getAvgFoodMark()));
        return sb.toString();
    }

    /**
     * Attributes shared by most delivery events. A nullable related entity (address, courier,
     * operator, terminal, cancel cause) adds its attribute only when present. Plain values are set
     * even when null.
     */
    private static void setCommonFields(DeliveryOrder deliveryOrder, UserEventBuilder userEventBuilder, @Nullable String sourceKey) {
        userEventBuilder.setAttribute("deliveryDate", deliveryOrder.getDeliveryDate());
        userEventBuilder.setAttribute("deliveryNumber", deliveryOrder.getDeliveryNumber());
        userEventBuilder.setAttribute("deliveryIsSelfService", deliveryOrder.isSelfService());
        if (deliveryOrder.getAddress() != null) {
            userEventBuilder.setAttribute("deliveryAddress", deliveryOrder.getAddress().asString());
        }

        // The change is attributed to a terminal only when no source key is given and the order is
        // not flagged external-not-assigned. For example, sourceKey "x" gives the API label.
        // sourceKey null on an ordinary order looks up the last modifying node.
        if (Strings.isNullOrEmpty(sourceKey) && !deliveryOrder.isExternalNotAssigned()) {
            // An order without a last modifying node gets the SP label instead of a terminal name.
            if (deliveryOrder.getLastModifyDeliveryNode() == null) {
                userEventBuilder.setAttribute("modifyDeliveryTerminal", LocalizationUtil.getMessage(RestoServerResources.DeliveryOrderEventsService_SP));
            } else {
                // The stored node id is resolved through DeliveryTerminalDao so that the event
                // shows the terminal's name rather than its id.
                DeliveryTerminal terminal = RestoServiceLocator.get(DeliveryTerminalDao.class).getDeliveryTerminalById(deliveryOrder.getLastModifyDeliveryNode());
                userEventBuilder.setAttribute("modifyDeliveryTerminal", terminal.getName());
            }
        } else {
            userEventBuilder.setAttribute("modifyDeliveryTerminal", LocalizationUtil.getMessage(RestoServerResources.DeliveryOrderEventsService_API));
        }

        // The customer text combines the linked customer with the name and phone stored on the
        // order. The order's copies are passed even when a customer entity exists.
        userEventBuilder.setAttribute("deliveryCustomer", Customer.toStringForUser(deliveryOrder.getCustomer(), deliveryOrder.getCustomerName(), deliveryOrder.getPhoneNumber(), false));
        userEventBuilder.setAttribute("deliveryStatus", LocalizationUtil.getEnumName(deliveryOrder.getDeliveryStatus()));
        userEventBuilder.setAttribute("deliveryActualTime", deliveryOrder.getActualTime());
        userEventBuilder.setAttribute("deliveryCloseTime", deliveryOrder.getCloseTime());
        if (deliveryOrder.getCourier() != null) {
            userEventBuilder.setAttribute("deliveryCourier", deliveryOrder.getCourier().getName());
        }
        if (deliveryOrder.getDeliveryOperator() != null) {
            userEventBuilder.setAttribute("deliveryOperator", deliveryOrder.getDeliveryOperator().getName());
        }
        if (deliveryOrder.getDeliveryTerminal() != null) {
            userEventBuilder.setAttribute("deliveryTerminal", deliveryOrder.getDeliveryTerminal().getName());
        }
        userEventBuilder.setAttribute("deliveryComment", deliveryOrder.getComment());
        userEventBuilder.setAttribute("deliveryItems", printDeliveryOrderItems(deliveryOrder.getItems()));
        userEventBuilder.setAttribute("deliverySum", deliveryOrder.getOrderSum());
        // Both the problem flag and its text come from getProblem(), which is dereferenced without
        // a null check.
        userEventBuilder.setAttribute("deliveryHasProblem", deliveryOrder.getProblem().hasProblem());
        userEventBuilder.setAttribute("deliveryProblemComment", deliveryOrder.getProblem().getProblem());
        if (deliveryOrder.getDeliveryCancelCause() != null) {
            userEventBuilder.setAttribute("deliveryCancelCause", deliveryOrder.getDeliveryCancelCause().getName());
        }
        userEventBuilder.setAttribute("deliveryCancelComment", deliveryOrder.getDeliveryCancelComment());
        userEventBuilder.setAttribute("deliveryPersonsCount", deliveryOrder.getPersonsCount());
        // Only null is excluded here, so an empty source key is still recorded, even though the
        // check above treats empty as absent.
        if (sourceKey != null) {
            userEventBuilder.setAttribute("deliverySourceKey", sourceKey);
        }
    }

    /**
     * Builds a single line from all items. Each item adds "name amount sum " with two decimals.
     * For example, a product named Pizza with amount 2 and sum 18.5 gives "Pizza 2.00 18.50 ". An
     * empty collection gives an empty string.
     */
    private static String printDeliveryOrderItems(@NotNull final Collection<DeliveryOrderItem> items) {
        final StringBuilder sb = new StringBuilder();
        for (DeliveryOrderItem item : items) {
            sb.append(String.format("%s %.2f %.2f ", item.getProduct().getName(),
                    item.getAmount().doubleValue(), item.getSum().doubleValue()));
            for (DeliveryOrderItemModifier modifier : item.getModifiers()) {
                // Modifiers are formatted with a localized pattern. That pattern receives the
                // modifier's product name, amount and sum, in that order, as string, double and
                // double.
                sb.append(String.format(LocalizationUtil.getMessage(RestoServerResources.DeliveryOrderEventsService_Mod), modifier.getProduct().getName(),
                        modifier.getAmount().doubleValue(), modifier.getSum().doubleValue()));
            }

        }
        return sb.toString();
    }
}
