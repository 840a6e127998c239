/*
 * Remote service behind the call-center delivery screens: it loads delivery orders, saves,
 * cancels, force-closes and moves them between delivery terminals, and assigns operators. Almost
 * every entry point first checks the CALL_CENTER license, then gets a DeliveryOrdersDao from
 * RestoServiceLocator on each call. Saving follows a fixed order: persist the customer, load the
 * stored order, compare revisions, and on conflict keep the edit as a draft and return. Otherwise
 * change flags are computed from the stored copy, the order is written, and
 * DeliveryOrderEventsService events are fired. Cancel and force-close both go through
 * saveDeliveryOrder, and move repeats the same conflict check.
 */
package resto.delivery.services;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.Guid;
import resto.delivery.dao.DeliveryOrdersDao;
import resto.delivery.order.DeliveryOrder;
import resto.delivery.paymentitem.DeliveryPaymentItem;
import resto.delivery.services.data.DeliveryOrderSaveResult;
import resto.delivery.services.data.DeliveryOrdersBrdDataLoadingRequest;
import resto.delivery.services.data.DeliveryOrdersBrdDataLoadingResponse;
import resto.delivery.services.data.DeliveryOrdersLoadingRequest;
import resto.delivery.services.data.DeliveryOrdersLoadingResponse;
import resto.delivery.terminal.DeliveryTerminal;
import resto.front.User;
import resto.front.address.Address;
import resto.front.address.Street;
import resto.front.address.dao.StreetDao;
import resto.front.customer.Customer;
import resto.front.customer.service.CustomerService;
import resto.front.delivery.DeliveryStatus;
import resto.front.survey.SurveyItemResponse;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.rpc.RefuseWhileStarting;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис для операций с заказами на доставку
 */
@RemoteService(name = "deliveryOrders")
@RefuseWhileStarting
public class DeliveryOrdersService {
    /**
     * Shared logger that writes one info line after each successful save, cancel and move.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Throws RestoException when the CALL_CENTER module is absent. Most entry points call it
     * before touching the database. cancelDeliveryOrder and moveDeliveryOrderToNewTerminal first
     * validate their input, so bad input fails with that message even when the module is
     * unlicensed. getActiveDeliveriesCountByTerminals never calls it, and forceCloseDeliveries
     * reaches it only through saveDeliveryOrder.
     */
    private static void checkIsCallCenterModuleLicensed() {
        if (!LicenseService.isModulePresent(ModuleId.CALL_CENTER.getValue())) {
            throw RestoException.format("Module CALL_CENTER not licensed.");
        }
    }

    /**
     * Загрузка заказов на доставку
     * @param request - request
     * @return - данные по заказам
     */
    @NotNull
    public static DeliveryOrdersLoadingResponse loadDeliveryOrders(@NotNull final DeliveryOrdersLoadingRequest request) {
        // The license check runs before the DAO lookup, so an unlicensed call reads nothing.
        checkIsCallCenterModuleLicensed();

        final DeliveryOrdersDao deliveryDao = RestoServiceLocator.get(DeliveryOrdersDao.class);
        // The request's date range and revision go to the DAO unchanged; this method does no
        // filtering of its own.
        final Collection<DeliveryOrder> deliveryOrders = deliveryDao.loadDeliveryOrders(request.getDateFrom(), request.getDateTo(), request.getRevision());
        // Conflicted orders are loaded without the request's filters, so every response carries
        // all of them whatever date range was asked for.
        final Collection<DeliveryOrder> conflictedOrders = deliveryDao.loadConflictedOrders();

        final DeliveryOrdersLoadingResponse result = new DeliveryOrdersLoadingResponse();
        result.getConflictedOrders().addAll(conflictedOrders);
        result.getDeliveryOrders().addAll(deliveryOrders);

        return result;
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    @NotNull
    public static DeliveryOrdersBrdDataLoadingResponse loadDeliveryOrder(
            @Arg("request") @NotNull final DeliveryOrdersBrdDataLoadingRequest request,
            @Arg("deliveryOrderId") @NotNull final Guid deliveryOrderId
    ) {
        checkIsCallCenterModuleLicensed();

        // Reference data for the request comes from DeliveryOrdersLoadingService. An empty orders
        // response is attached to it and then filled in place with the one requested order.
        final DeliveryOrdersBrdDataLoadingResponse deliveryOrdersBrdDataLoadingResponse = DeliveryOrdersLoadingService.getAllDeliveryOrdersBrdData(request);
        final DeliveryOrdersLoadingResponse deliveryOrdersLoadingResponse = new DeliveryOrdersLoadingResponse();
        deliveryOrdersBrdDataLoadingResponse.setDeliveryOrdersLoadingResponse(deliveryOrdersLoadingResponse);

        final DeliveryOrdersDao deliveryDao = RestoServiceLocator.get(DeliveryOrdersDao.class);
        final DeliveryOrder deliveryOrder = deliveryDao.getDeliveryOrderById(deliveryOrderId);
        // Whatever getDeliveryOrderById returns is added as the only order in the response.
        deliveryOrdersLoadingResponse.getDeliveryOrders().add(deliveryOrder);

        return deliveryOrdersBrdDataLoadingResponse;
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false, write = true)
    public static DeliveryOrderSaveResult cancelDeliveryOrder(@Arg("deliveryOrder") @NotNull final DeliveryOrder deliveryOrder) {
        // The caller must already have set the status to CANCELLED. Any other status throws before
        // the license check and before anything is written.
        if (deliveryOrder.getDeliveryStatus() != DeliveryStatus.CANCELLED) {
            throw RestoException.format("Delivery status is not cancelled");
        }

        checkIsCallCenterModuleLicensed();

        // Orders flagged external-not-assigned get placeholder address fields before saving, so
        // the required street and house are filled.
        if (deliveryOrder.isExternalNotAssigned()) {
            fixExternalCancellingDelivery(deliveryOrder);
        }

        final DeliveryOrderSaveResult result = saveDeliveryOrder(deliveryOrder);
        // On a revision conflict the edit has only been stored as a draft, so the order is not
        // merged and no cancel event fires.
        if (result.isInConflict()) {
            return result;
        }

        final DeliveryOrdersDao deliveryOrdersDao = RestoServiceLocator.get(DeliveryOrdersDao.class);
        // For a stored order past NEW/UNCONFIRMED, saveDeliveryOrder writes back only a chosen set
        // of fields (see updateDeliveryOrder), and the status is not one of them. Merging the
        // incoming order here applies the cancelled order as a whole.
        deliveryOrdersDao.mergeDeliveryOrder(deliveryOrder);
        // saveDeliveryOrder skips the edited event for a CANCELLED order, so this cancel event is
        // the only one an existing order gets.
        DeliveryOrderEventsService.fireDeliveryCancelled(deliveryOrder);
        LOG.info(String.format("Cancel delivery with id %s, number %s. CancelCause is %s, CancelComment is \"%s\"",
                deliveryOrder.getId(),
                deliveryOrder.getDeliveryNumber(),
                deliveryOrder.getDeliveryCancelCause().getName(),
                deliveryOrder.getDeliveryCancelComment()));
        return result;
    }

    /**
     * Заказ на доставку может отмениться, даже если не был назначен во внешней системе.
     * В этом случае заполняем все обязательные поля заглушками: пустой улицей и домом "0"
     * @param deliveryOrder - отменяемый заказ
     */
    private static void fixExternalCancellingDelivery(@NotNull final DeliveryOrder deliveryOrder) {
        final StreetDao streetDao = RestoServiceLocator.get(StreetDao.class);
        // One empty street is fetched and reused for the order's address and for every customer
        // address that needs it.
        Street emptyStreet = streetDao.getEmptyStreet();
        // A null address is left alone. Only a missing street or house on an existing address is
        // filled.
        if (deliveryOrder.getAddress() != null) {
            if (deliveryOrder.getAddress().getStreet() == null) {
                deliveryOrder.getAddress().setStreet(emptyStreet);
            }

            // isEmpty treats null and "" the same. A house of only spaces, such as " ", is not
            // empty and stays unchanged.
            if (StringUtils.isEmpty(deliveryOrder.getAddress().getHouse())) {
                deliveryOrder.getAddress().setHouse("0");
            }
        }

        // Customer addresses are patched as well, because saveDeliveryOrder saves the customer
        // through CustomerService before anything else.
        if (deliveryOrder.getCustomer() != null) {
            for (Address address : deliveryOrder.getCustomer().getAddresses()) {
                if (address.getStreet() == null) {
                    address.setStreet(emptyStreet);
                }

                if (StringUtils.isEmpty(address.getHouse())) {
                    address.setHouse("0");
                }
            }
        }
    }

    /**
     * Сохранить заказ на доставку
     * @param deliveryOrder - заказ на доставку
     * @return - результат сохранения
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(write = true, requiresSync = false)
    public static DeliveryOrderSaveResult saveDeliveryOrder(
            @Arg("deliveryOrder") @NotNull final DeliveryOrder deliveryOrder
    ) {
        checkIsCallCenterModuleLicensed();
        final DeliveryOrderSaveResult result = new DeliveryOrderSaveResult();

        if (deliveryOrder.getCustomer() != null) {
            // The customer is saved before the conflict check, so customer changes are kept even
            // when the order itself ends up only as a draft.
            CustomerService.saveCustomer(deliveryOrder.getCustomer());
        }

        final DeliveryOrdersDao deliveryOrdersDao = RestoServiceLocator.get(DeliveryOrdersDao.class);

        // A null result means the order has never been stored, and it takes the create path below.
        final DeliveryOrder oldOrder = deliveryOrdersDao.tryGetDeliveryOrderById(deliveryOrder.getId());

        if (oldOrder != null) {
            // A non-null message means the stored copy has a higher revision than the incoming
            // one. The edit is then stored as a draft, and the result carries the message and the
            // ChangesSavedInDraft text separated by a newline.
            final String message = checkConflictlessness(oldOrder, deliveryOrder);
            if (message != null) {
                DeliveryOrdersDraftService.createDeliveryOrderDraft(deliveryOrder);
                result.setConflict(String.format("%s\n%s", message, LocalizationUtil.getMessage(RestoServerResources.ChangesSavedInDraft)));

                return result;
            }
        }

        // The incoming order's last-modify node is cleared before any write. updateDeliveryOrder
        // clears it on the stored copy too.
        deliveryOrder.setLastModifyDeliveryNode(null);
        // All change flags and deleted payments are worked out before the write.
        // updateDeliveryOrder copies the problem and the opinion data into oldOrder, so comparing
        // afterwards would find nothing changed.
        boolean problemChanged = isProblemFlagChanged(deliveryOrder, oldOrder);
        boolean opinionChanged = isCustomerOpinionChanged(deliveryOrder, oldOrder);
        boolean orderTypeChanged = isOrderTypeChanged(deliveryOrder, oldOrder);
        Collection<DeliveryPaymentItem> deletedExternalPayments = getDeletedExternalPayments(deliveryOrder, oldOrder);

        if (oldOrder != null) {
            updateDeliveryOrder(deliveryOrder, deliveryOrdersDao, oldOrder);
        } else {
            // New order path. It is written as given and is the only path that fires the created
            // event.
            deliveryOrdersDao.saveOrUpdateDeliveryOrder(deliveryOrder);
            DeliveryOrderEventsService.fireDeliveryCreated(deliveryOrder);

            final Customer customer = deliveryOrder.getCustomer();
            // Each link is checked for null, so a customer without blacklist info never triggers
            // the blacklist event.
            if (customer != null && customer.getBlackListInfo() != null && customer.getBlackListInfo().isInBlackList()) {
                DeliveryOrderEventsService.fireDeliveryCreatedToBlackListUser(deliveryOrder);
            }
        }

        // The change events fire after the write, on both the create and update paths, with the
        // incoming order as their subject.
        if (problemChanged) {
            DeliveryOrderEventsService.fireDeliveryProblemChanged(deliveryOrder, null);
        }
        if (opinionChanged) {
            DeliveryOrderEventsService.fireCustomerOpinionChanged(deliveryOrder, null);
        }
        if (orderTypeChanged) {
            DeliveryOrderEventsService.fireDeliveryOrderTypeChanged(deliveryOrder);
        }
        // One event is fired for each external payment the stored order had and the incoming one
        // no longer has.
        deletedExternalPayments.forEach(deliveryPaymentItem -> DeliveryOrderEventsService.fireDeliveryDeletedExternalPayment(deliveryOrder, deliveryPaymentItem));

        LOG.info(String.format("Save delivery with id %s, number %s.",
                               deliveryOrder.getId(),
                               deliveryOrder.getDeliveryNumber()));
        return result;
    }

    @NotNull
    private static Collection<DeliveryPaymentItem> getDeletedExternalPayments(DeliveryOrder deliveryOrder, @Nullable DeliveryOrder oldOrder) {
        // A new order has nothing that could have been deleted.
        if (oldOrder == null) {
            return Collections.emptyList();
        }

        Set<DeliveryPaymentItem> oldPaymentItems = oldOrder.getPaymentItems().stream()
                .filter(DeliveryPaymentItem::isExternal)
                .collect(Collectors.toSet());
        // No external payments were stored, so nothing can have been removed, and the new order's
        // payments are not scanned.
        if(oldPaymentItems.size() == 0) {
            return Collections.emptyList();
        }

        Set<DeliveryPaymentItem> paymentItems = deliveryOrder.getPaymentItems().stream()
                .filter(DeliveryPaymentItem::isExternal)
                .collect(Collectors.toSet());

        // Gives the old external items that are missing from the new ones, matched by
        // DeliveryPaymentItem equality. For example, old {A, B} and new {B, C} give {A}. Guava
        // returns an unmodifiable view backed by both sets.
        return Sets.difference(oldPaymentItems, paymentItems);
    }

    private static boolean isCustomerOpinionChanged(DeliveryOrder deliveryOrder, @Nullable DeliveryOrder oldOrder) {
        if (oldOrder == null) {
            // A new order counts as an opinion change when it has a non-empty comment or at least
            // one mark.
            return !Strings.isNullOrEmpty(deliveryOrder.getOpinionComment()) || !deliveryOrder.getOpinionMarks().isEmpty();
        }

        // A different comment or a different number of marks settles the answer without comparing
        // the mark values.
        if (!StringUtils.equals(oldOrder.getOpinionComment(), deliveryOrder.getOpinionComment()) || (oldOrder.getOpinionMarks().size() != deliveryOrder.getOpinionMarks().size())) {
            return true;
        }

        // Old marks are summed per survey item, so two old marks of 3 and 2 on one item count as
        // 5. For example, old {X:3, Y:4} against new {X:3, Y:5} reports a change at Y.
        Map<UUID, Integer> oldMarks = oldOrder.getOpinionMarks().stream()
                .collect(Collectors.groupingBy(SurveyItemResponse::getSurveyItemId, Collectors.summingInt(SurveyItemResponse::getMark)));
        for (SurveyItemResponse newItemResponse : deliveryOrder.getOpinionMarks()) {
            // Objects.equal handles a survey item missing from the old marks: it compares null
            // with the new mark and reports a change.
            if (!Objects.equal(oldMarks.get(newItemResponse.getSurveyItemId()), newItemResponse.getMark())) {
                return true;
            }
        }

        return false;
    }

    private static boolean isProblemFlagChanged(DeliveryOrder deliveryOrder, @Nullable DeliveryOrder oldOrder) {
        // Only the hasProblem flag is compared, so editing problem details while the flag stays
        // the same is not reported. A new order counts only if it has a problem.
        return (oldOrder != null && deliveryOrder.getProblem().hasProblem() != oldOrder.getProblem().hasProblem()) ||
               (oldOrder == null && deliveryOrder.getProblem().hasProblem());
    }

    private static boolean isOrderTypeChanged(DeliveryOrder deliveryOrder, @Nullable DeliveryOrder oldOrder) {
        // Always false for a new order. Otherwise the order-type ids are compared.
        return oldOrder != null && !Objects.equal(deliveryOrder.getOrderType().getId(), oldOrder.getOrderType().getId());
    }

    private static void updateDeliveryOrder(@NotNull DeliveryOrder deliveryOrder,
                                            @NotNull DeliveryOrdersDao deliveryOrdersDao,
                                            @NotNull DeliveryOrder oldOrder) {
        // The terminal counts as changed only when both sides have one and their ids differ.
        // Setting a terminal where there was none, or clearing it, passes. Moving an order between
        // terminals is done by moveDeliveryOrderToNewTerminal.
        boolean deliveryTerminalChanged = oldOrder.getDeliveryTerminal() != null &&
                                          deliveryOrder.getDeliveryTerminal() != null &&
                                          !Objects.equal(oldOrder.getDeliveryTerminal().getId(),
                                                         deliveryOrder.getDeliveryTerminal().getId());
        if (deliveryTerminalChanged) {
            throw RestoException.format("Delivery terminal must not be changed");
        }

        // While the stored order is UNCONFIRMED or NEW, the whole incoming order is merged. After
        // that only the fields copied below are taken, and the other incoming edits, such as
        // items, address or status, are not written here.
        if (oldOrder.getDeliveryStatus() == DeliveryStatus.UNCONFIRMED ||
            oldOrder.getDeliveryStatus() == DeliveryStatus.NEW) {
            deliveryOrdersDao.mergeDeliveryOrder(deliveryOrder);
        } else {
            oldOrder.setProblem(deliveryOrder.getProblem());
            oldOrder.setLastModifyDeliveryNode(null);
            oldOrder.setComment(deliveryOrder.getComment());
            oldOrder.setOpinionComment(deliveryOrder.getOpinionComment());
            // The marks are replaced by clearing and refilling the stored collection, which keeps
            // the same collection object on the stored order.
            oldOrder.getOpinionMarks().clear();
            oldOrder.getOpinionMarks().addAll(deliveryOrder.getOpinionMarks());
            oldOrder.setAvgCourierMark(deliveryOrder.getAvgCourierMark());
            oldOrder.setAvgOperatorMark(deliveryOrder.getAvgOperatorMark());
            oldOrder.setAvgFoodMark(deliveryOrder.getAvgFoodMark());
            oldOrder.setAvgMark(deliveryOrder.getAvgMark());
            oldOrder.setForceClosed(deliveryOrder.isForceClosed());
            oldOrder.setForceCloseTime(deliveryOrder.getForceCloseTime());
            oldOrder.setCookingFinishTime(deliveryOrder.getCookingFinishTime());
            oldOrder.setIikoCard5Coupon(deliveryOrder.getIikoCard5Coupon());
            oldOrder.setReferrerId(deliveryOrder.getReferrerId());
            oldOrder.setCustomApiData(deliveryOrder.getCustomApiData());
            oldOrder.setCourier(deliveryOrder.getCourier());
            oldOrder.setCourierSelectedManually(deliveryOrder.isCourierSelectedManually());
            deliveryOrdersDao.saveOrUpdateDeliveryOrder(oldOrder);
        }
        // No edited event is fired for a CANCELLED order, because cancelDeliveryOrder fires its
        // own cancel event.
        if (deliveryOrder.getDeliveryStatus() != DeliveryStatus.CANCELLED) {
            DeliveryOrderEventsService.fireDeliveryEdited(oldOrder, null);
        }
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(write = true, requiresSync = false)
    public static DeliveryOrderSaveResult moveDeliveryOrderToNewTerminal(@Arg("orderToNewTerminal") @NotNull final ByValue<DeliveryOrder> orderToNewTerminal,
                                                                         @Arg("orderToOldTerminal") @NotNull final ByValue<DeliveryOrder> orderToOldTerminal,
                                                                         @Arg("idMappings") @NotNull final Map<Guid, Guid> idMappings) {
        final DeliveryOrder deliveryOrderToNewTerminal = orderToNewTerminal.value();
        final DeliveryOrder deliveryOrderToOldTerminal = orderToOldTerminal.value();

        // The client sends two copies of one order: one to go to the new terminal, and one to stay
        // on the old terminal with its child ids remapped. Only NEW or UNCONFIRMED orders can be
        // moved.
        if (deliveryOrderToNewTerminal.getDeliveryStatus() != DeliveryStatus.NEW &&
            deliveryOrderToNewTerminal.getDeliveryStatus() != DeliveryStatus.UNCONFIRMED) {
            throw RestoException.format("Delivery status must be new or unconfirmed");
        }

        // Both copies must have a terminal and the ids must differ. A null terminal on either side
        // is rejected as no change.
        boolean deliveryTerminalChanged = deliveryOrderToNewTerminal.getDeliveryTerminal() != null &&
                                          deliveryOrderToOldTerminal.getDeliveryTerminal() != null &&
                                          !Objects.equal(deliveryOrderToOldTerminal.getDeliveryTerminal().getId(),
                                                         deliveryOrderToNewTerminal.getDeliveryTerminal().getId());
        if (!deliveryTerminalChanged) {
            throw RestoException.format("Delivery terminal must be changed");
        }

        DeliveryOrdersDao deliveryOrdersDao = RestoServiceLocator.get(DeliveryOrdersDao.class);

        // The stored order is looked up by the id of the copy for the new terminal, and it must
        // already exist.
        DeliveryOrder oldOrder = deliveryOrdersDao.tryGetDeliveryOrderById(deliveryOrderToNewTerminal.getId());
        if (oldOrder == null) {
            throw RestoException.format("Delivery must be saved");
        }

        checkIsCallCenterModuleLicensed();

        if(deliveryOrderToNewTerminal.getCustomer() != null) {
            // As in saveDeliveryOrder, the customer is saved before the conflict check, so it
            // persists even when the move stops at a draft.
            CustomerService.saveCustomer(deliveryOrderToNewTerminal.getCustomer());
        }

        final DeliveryOrderSaveResult result = new DeliveryOrderSaveResult();

        // Same revision rule as a plain save. On conflict only a draft of the new-terminal copy is
        // stored and nothing is moved.
        String message = checkConflictlessness(oldOrder, deliveryOrderToNewTerminal);
        if (message != null) {
            DeliveryOrdersDraftService.createDeliveryOrderDraft(deliveryOrderToNewTerminal);
            result.setConflict(String.format("%s\n%s", message, LocalizationUtil.getMessage(RestoServerResources.ChangesSavedInDraft)));

            return result;
        }

        // The flags compare the new-terminal copy with the stored order, before either record is
        // written.
        boolean problemChanged = isProblemFlagChanged(deliveryOrderToNewTerminal, oldOrder);
        boolean opinionChanged = isCustomerOpinionChanged(deliveryOrderToNewTerminal, oldOrder);
        boolean orderTypeChanged = isOrderTypeChanged(deliveryOrderToNewTerminal, oldOrder);
        Collection<DeliveryPaymentItem> deletedExternalPayments = getDeletedExternalPayments(deliveryOrderToNewTerminal, oldOrder);

        // The new-terminal record gets a fresh id and back-links to the stored order's id and
        // terminal group. The old-terminal copy gets matching forward links on the next lines.
        DeliveryOrder newOrder = deliveryOrderToNewTerminal.cloneWithNewId();
        newOrder.setMovedFromDeliveryId(oldOrder.getId());
        newOrder.setMovedFromTerminalGroupId(oldOrder.getDeliveryTerminal().getGroupId());

        deliveryOrderToOldTerminal.setMovedToDeliveryId(newOrder.getId());
        deliveryOrderToOldTerminal.setMovedToTerminalGroupId(newOrder.getDeliveryTerminal().getGroupId());

        deliveryOrderToOldTerminal.setLastModifyDeliveryNode(null);
        // The old-terminal copy takes the original id, so merging it replaces the stored record.
        deliveryOrderToOldTerminal.setId(deliveryOrderToNewTerminal.getId());

        // Every child id (items, modifiers, guests, payments, discounts, combos, opinion marks) is
        // replaced by its idMappings value. The map therefore needs an entry for each of them.
        deliveryOrderToOldTerminal.getItems().stream().forEach(item -> {
            item.setId(idMappings.get(item.getId()));
            item.getModifiers().stream().forEach(m -> m.setId(idMappings.get(m.getId())));
        });
        deliveryOrderToOldTerminal.getGuests().stream().forEach(item -> item.setId(idMappings.get(item.getId())));
        deliveryOrderToOldTerminal.getPaymentItems().stream().forEach(item -> item.setId(idMappings.get(item.getId())));
        deliveryOrderToOldTerminal.getDiscounts().stream().forEach(item -> item.setId(idMappings.get(item.getId())));
        deliveryOrderToOldTerminal.getCombos().stream().forEach(item -> item.setId(idMappings.get(item.getId())));
        deliveryOrderToOldTerminal.getOpinionMarks().stream().forEach(item -> item.setId(idMappings.get(item.getId())));

        // The old-terminal record is merged first. The new record is then saved with a fresh order
        // id, cleared ECS data and a cleared last-modify node.
        deliveryOrdersDao.mergeDeliveryOrder(deliveryOrderToOldTerminal);

        newOrder.setOrderId(Guid.next());
        newOrder.setEcsData(null);
        newOrder.setLastModifyDeliveryNode(null);
        deliveryOrdersDao.saveOrUpdateDeliveryOrder(newOrder);

        // The change events use the new-terminal copy that the client sent, not the cloned
        // newOrder.
        if (problemChanged) {
            DeliveryOrderEventsService.fireDeliveryProblemChanged(deliveryOrderToNewTerminal, null);
        }
        if (opinionChanged) {
            DeliveryOrderEventsService.fireCustomerOpinionChanged(deliveryOrderToNewTerminal, null);
        }
        if (orderTypeChanged) {
            DeliveryOrderEventsService.fireDeliveryOrderTypeChanged(deliveryOrderToNewTerminal);
        }
        deletedExternalPayments.forEach(deliveryPaymentItem -> DeliveryOrderEventsService.fireDeliveryDeletedExternalPayment(deliveryOrderToNewTerminal, deliveryPaymentItem));

        // The moved event carries the new record together with the old and new terminals.
        DeliveryOrderEventsService.fireDeliveryMoved(newOrder,
                                                     deliveryOrderToOldTerminal.getDeliveryTerminal(),
                                                     newOrder.getDeliveryTerminal());

        LOG.info(String.format("Move delivery with id %s, number %s from terminal with id %s to new terminal with id %s. New delivery with id %s.",
                deliveryOrderToOldTerminal.getId(),
                deliveryOrderToOldTerminal.getDeliveryNumber(),
                deliveryOrderToOldTerminal.getDeliveryTerminal().getId(),
                newOrder.getDeliveryTerminal().getId(),
                newOrder.getId()));

        return result;
    }


    /**
     * Проверка заказа на конфликты
     * @param oldOrder старый заказ
     * @param newOrder новый заказ
     * @return сообщение о конфликте
     */
    @Nullable
    private static String checkConflictlessness(@NotNull final DeliveryOrder oldOrder,
                                                        @NotNull final DeliveryOrder newOrder) {
        // Only revisions are compared. For example, stored 5 against incoming 4 gives the
        // localized conflict message, while 5 against 5 or 6 gives null, meaning no conflict.
        if (oldOrder.getRevision() > newOrder.getRevision()) {
            return LocalizationUtil.getMessage(RestoServerResources.DataDeliveryDate);
        }

        return null;
    }

    /**
     * Установить оператора доставки для заказа
     * @param deliveryOperator - оператор доставки
     * @param deliveryId - идентификатор заказа на доставку
     * @return - обновленный заказ на доставку
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false, write = true)
    @NotNull
    public static DeliveryOrder assignOperator(
            @Arg("deliveryOperator") @NotNull final User deliveryOperator,
            @Arg("deliveryId") @NotNull final Guid deliveryId
    ) {
        checkIsCallCenterModuleLicensed();

        final DeliveryOrdersDao deliveryDao = RestoServiceLocator.get(DeliveryOrdersDao.class);
        // There is no revision check here: the operator is set on the stored order and saved
        // whatever the client last saw.
        final DeliveryOrder deliveryOrder = deliveryDao.getDeliveryOrderById(deliveryId);
        deliveryOrder.setDeliveryOperator(deliveryOperator);
        deliveryDao.saveOrUpdateDeliveryOrder(deliveryOrder);

        // The order is read again after saving, so the caller gets the stored state rather than
        // the object that was just edited.
        return deliveryDao.getDeliveryOrderById(deliveryId);
    }

    @Op(dontSendEntityUpdates = true)
    @UsesDB(requiresSync = false)
    @NotNull
    public static DeliveryOrdersBrdDataLoadingResponse loadDeliveryOrdersByPhone(@NotNull @Arg("request") final DeliveryOrdersBrdDataLoadingRequest request,
                                                                                 @NotNull @Arg("phone") final String phone) {
        checkIsCallCenterModuleLicensed();
        // Built like loadDeliveryOrder: reference data for the request plus an orders response
        // filled in place, here with every order the DAO finds for the phone.
        final DeliveryOrdersBrdDataLoadingResponse deliveryOrdersBrdDataLoadingResponse = DeliveryOrdersLoadingService.getAllDeliveryOrdersBrdData(request);
        final DeliveryOrdersLoadingResponse deliveryOrdersLoadingResponse = new DeliveryOrdersLoadingResponse();

        deliveryOrdersBrdDataLoadingResponse.setDeliveryOrdersLoadingResponse(deliveryOrdersLoadingResponse);

        final DeliveryOrdersDao deliveryDao = RestoServiceLocator.get(DeliveryOrdersDao.class);
        // The phone is passed through unchanged, with null as the DAO's second argument.
        final Collection<DeliveryOrder> deliveryOrders = deliveryDao.loadDeliveryOrdersByPhone(phone, null);
        deliveryOrdersLoadingResponse.getDeliveryOrders().addAll(deliveryOrders);

        return deliveryOrdersBrdDataLoadingResponse;
    }

    @Op(dontSendEntityUpdates = true)
    @UsesDB(requiresSync = false)
    @NotNull
    public static Collection<DeliveryOrder> loadSplitDeliveryOrders(@NotNull @Arg("deliveryOrder") final DeliveryOrder deliveryOrder) {
        // The license is checked, then the DAO gives the orders split from the given one.
        checkIsCallCenterModuleLicensed();
        final DeliveryOrdersDao deliveryDao = RestoServiceLocator.get(DeliveryOrdersDao.class);
        return deliveryDao.loadSplitOrders(deliveryOrder);
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(write = true, requiresSync = false)
    public static void forceCloseDeliveries(@NotNull @Arg("deliveryOrders") final Collection<DeliveryOrder> deliveryOrders) {
        // One operation date is taken once, so all orders closed in this call share the same
        // force-close time.
        final Date closeDate = TerminalSessionImpl.getOpDate();
        deliveryOrders.forEach(d -> {
            d.setForceClosed(true);
            d.setForceCloseTime(closeDate);
            // Each order goes through the full save, including the license and revision checks.
            // forceClosed and forceCloseTime are among the fields updateDeliveryOrder copies, so
            // they are written even for orders past NEW/UNCONFIRMED.
            final DeliveryOrderSaveResult result = saveDeliveryOrder(d);

            // An order that was saved only as a draft is not closed, so the emergency-closed event
            // fires only for orders that were actually written.
            if (!result.isInConflict()) {
                DeliveryOrderEventsService.fireDeliveryEmergencyClosed(d);
            }
        });
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    public @NotNull Map<DeliveryTerminal, Integer> getActiveDeliveriesCountByTerminals(@NotNull @Arg("terminals")Collection<DeliveryTerminal> terminals,
                                                                                                             @NotNull @Arg("dateFrom") Date dateFrom,
                                                                                                             @NotNull @Arg("dateTo") Date dateTo) {
        // Unlike the other entry points this is an instance method with no license check. The DAO
        // does the counting and its map is returned as is.
        final DeliveryOrdersDao deliveryDao = RestoServiceLocator.get(DeliveryOrdersDao.class);
        Map<DeliveryTerminal, Integer> result = deliveryDao.getActiveDeliveriesCountByTerminals(terminals, dateFrom, dateTo);
        return result;
    }
}
