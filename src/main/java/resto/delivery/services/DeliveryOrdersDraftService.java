/*
 * Keeps editable draft copies of delivery orders separate from the orders themselves.
 * createDeliveryOrderDraft first removes every existing draft of an order, then builds a fresh
 * copy through createDraft and saves it. After each call, the order's previous drafts are gone and
 * one new draft is saved. createDraft copies the order's scalar fields directly. It deep-clones
 * each child collection with new ids, and re-points draft items at the cloned guests and combos
 * through old-to-new id maps. The remaining methods look up an order's drafts through
 * DeliveryOrdersDraftDao, either returning them or removing them, one order at a time or for
 * several order ids.
 */
package resto.delivery.services;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.delivery.dao.DeliveryOrdersDao;
import resto.delivery.dao.DeliveryOrdersDraftDao;
import resto.delivery.order.DeliveryDiscount;
import resto.delivery.order.DeliveryOrder;
import resto.delivery.order.DeliveryOrderComboInfo;
import resto.delivery.order.DeliveryOrderDraft;
import resto.delivery.order.DeliveryOrderGuest;
import resto.delivery.order.DeliveryOrderItem;
import resto.delivery.paymentitem.DeliveryPaymentItem;
import resto.front.survey.SurveyItemResponse;
import resto.rpc.RefuseWhileStarting;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "deliveryOrdersDraft")
@RefuseWhileStarting
public class DeliveryOrdersDraftService {
    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Resolves the order from its id, then removes each of its drafts one by one while collecting
     * their ids. The caller gets exactly the ids that were removed, or an empty list when the
     * order had no drafts.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false, write = true)
    @NotNull
    public static Collection<Guid> deleteDeliveryOrderDrafts(@Arg("deliveryOrderId") Guid deliveryOrderId) {
        DeliveryOrder deliveryOrder = RestoServiceLocator.get(DeliveryOrdersDao.class).getDeliveryOrderById(deliveryOrderId);
        DeliveryOrdersDraftDao deliveryOrdersDraftDao = RestoServiceLocator.get(DeliveryOrdersDraftDao.class);
        Collection<DeliveryOrderDraft> deliveryDraftOrders = deliveryOrdersDraftDao.getAllDeliveryOrdersDrafts(deliveryOrder);
        Collection<Guid> ids = Lists.newArrayList();
        for (DeliveryOrderDraft draft : deliveryDraftOrders) {
            deliveryOrdersDraftDao.removeDeliveryOrderDraft(draft);
            ids.add(draft.getId());
        }

        return ids;
    }

    /**
     * Same removal as the id-based overload, but it takes the order entity directly and returns
     * nothing. createDeliveryOrderDraft calls it before saving a new draft.
     */
    @UsesDB(requiresSync = false, write = true)
    public static void deleteDeliveryOrderDrafts(@NotNull DeliveryOrder sourceDelivery) {
        DeliveryOrdersDraftDao deliveryOrdersDraftDao = RestoServiceLocator.get(DeliveryOrdersDraftDao.class);
        Collection<DeliveryOrderDraft> deliveryDraftOrders = deliveryOrdersDraftDao.getAllDeliveryOrdersDrafts(sourceDelivery);
        for (DeliveryOrderDraft draft : deliveryDraftOrders) {
            deliveryOrdersDraftDao.removeDeliveryOrderDraft(draft);
        }
    }

    /**
     * Returns the DAO's collection of drafts for the order as it is, without copying or filtering
     * it.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    @NotNull
    public static Collection<DeliveryOrderDraft> loadDeliveryOrderDraft(@Arg("deliveryOrderId") Guid deliveryOrderId) {
        DeliveryOrder deliveryOrder = RestoServiceLocator.get(DeliveryOrdersDao.class).getDeliveryOrderById(deliveryOrderId);
        Collection<DeliveryOrderDraft> deliveryDraftOrders = RestoServiceLocator.get(DeliveryOrdersDraftDao.class).getAllDeliveryOrdersDrafts(deliveryOrder);

        return deliveryDraftOrders;
    }

    /**
     * Concatenates the drafts of each id in the caller's iteration order by calling
     * loadDeliveryOrderDraft once per id. An empty id collection yields an empty list, and a
     * repeated id adds that order's drafts again.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    @NotNull
    public static Collection<DeliveryOrderDraft> loadDeliveryOrdersDraft(@Arg("deliveryOrderIds") Collection<Guid> deliveryOrdersId) {
        Collection<DeliveryOrderDraft> deliveryOrdersDraft = Lists.newArrayList();
        deliveryOrdersId.forEach(id -> deliveryOrdersDraft.addAll(loadDeliveryOrderDraft(id)));
        return deliveryOrdersDraft;
    }

    @UsesDB(requiresSync = false, write = true)
    public static void createDeliveryOrderDraft(@NotNull DeliveryOrder deliveryOrder) {
        // Old drafts must go first; otherwise they would stay stored next to the new one.
        deleteDeliveryOrderDrafts(deliveryOrder);

        DeliveryOrderDraft deliveryOrderDraft = createDraft(deliveryOrder);
        DeliveryOrdersDraftDao deliveryOrdersDraftDao = RestoServiceLocator.get(DeliveryOrdersDraftDao.class);
        deliveryOrdersDraftDao.saveOrUpdateDeliveryOrderDraft(deliveryOrderDraft);

        LOG.info(String.format("Create draft for delivery with id %s, number %s", deliveryOrder.getId(), deliveryOrder.getDeliveryNumber()));
    }

    @NotNull
    private static DeliveryOrderDraft createDraft(@NotNull DeliveryOrder deliveryOrder) {
        // The collections this constructor may fill are cleared further down, so only the clones
        // made here end up in the draft.
        DeliveryOrderDraft deliveryOrderDraft = new DeliveryOrderDraft(deliveryOrder);

        // A fresh id keeps the draft from sharing the source order's id, so both can be stored
        // side by side.
        deliveryOrderDraft.setId(Guid.next());
        deliveryOrderDraft.setSourceId(deliveryOrder.getSourceId());
        deliveryOrderDraft.setOrderId(deliveryOrder.getOrderId());
        deliveryOrderDraft.setSourceKey(deliveryOrder.getSourceKey());
        deliveryOrderDraft.setAddress(deliveryOrder.getAddress());
        deliveryOrderDraft.setComment(deliveryOrder.getComment());
        deliveryOrderDraft.setCustomer(deliveryOrder.getCustomer());
        deliveryOrderDraft.setDeliveryDate(deliveryOrder.getDeliveryDate());
        deliveryOrderDraft.setCreatedTime(deliveryOrder.getCreatedTime());
        deliveryOrderDraft.setCookingFinishTime(deliveryOrder.getCookingFinishTime());
        deliveryOrderDraft.setConfirmTime(deliveryOrder.getConfirmTime());
        deliveryOrderDraft.setActualTime(deliveryOrder.getActualTime());
        deliveryOrderDraft.setCloseTime(deliveryOrder.getCloseTime());
        deliveryOrderDraft.setCancelTime(deliveryOrder.getCancelTime());
        deliveryOrderDraft.setBillTime(deliveryOrder.getBillTime());
        deliveryOrderDraft.setPrintTime(deliveryOrder.getPrintTime());
        deliveryOrderDraft.setSendTime(deliveryOrder.getSendTime());
        deliveryOrderDraft.setDeliveryDurationInMinutes(deliveryOrder.getDeliveryDurationInMinutes());
        deliveryOrderDraft.setDeliveryNumber(deliveryOrder.getDeliveryNumber());
        deliveryOrderDraft.setDeliveryStatus(deliveryOrder.getDeliveryStatus());
        deliveryOrderDraft.setDeliveryTerminal(deliveryOrder.getDeliveryTerminal());
        deliveryOrderDraft.setCourier(deliveryOrder.getCourier());
        deliveryOrderDraft.setCourierSelectedManually(deliveryOrder.isCourierSelectedManually());
        deliveryOrderDraft.setDeliveryOperator(deliveryOrder.getDeliveryOperator());
        deliveryOrderDraft.setConception(deliveryOrder.getConception());
        deliveryOrderDraft.setMarketingSource(deliveryOrder.getMarketingSource());
        deliveryOrderDraft.setEmailAddress(deliveryOrder.getEmailAddress());
        deliveryOrderDraft.setLastModifyDeliveryNode(deliveryOrder.getLastModifyDeliveryNode());
        deliveryOrderDraft.setOrderSum(deliveryOrder.getOrderSum());
        deliveryOrderDraft.setLastModifyNode(deliveryOrder.getLastModifyNode());
        deliveryOrderDraft.setPhoneNumber(deliveryOrder.getPhoneNumber());
        deliveryOrderDraft.setCustomerName(deliveryOrder.getCustomerName());
        deliveryOrderDraft.setOrderType(deliveryOrder.getOrderType());
        deliveryOrderDraft.setSelfService(deliveryOrder.isSelfService());
        deliveryOrderDraft.setProblem(deliveryOrder.getProblem());
        deliveryOrderDraft.setPersonsCount(deliveryOrder.getPersonsCount());
        deliveryOrderDraft.setSplitBetweenPersons(deliveryOrder.isSplitBetweenPersons());
        deliveryOrderDraft.setLatitude(deliveryOrder.getLatitude());
        deliveryOrderDraft.setLongitude(deliveryOrder.getLongitude());
        deliveryOrderDraft.setIndexInCourierRoute(deliveryOrder.getIndexInCourierRoute());
        deliveryOrderDraft.setOpinionComment(deliveryOrder.getOpinionComment());
        deliveryOrderDraft.setAvgMark(deliveryOrder.getAvgMark());
        deliveryOrderDraft.setAvgCourierMark(deliveryOrder.getAvgCourierMark());
        deliveryOrderDraft.setAvgOperatorMark(deliveryOrder.getAvgOperatorMark());
        deliveryOrderDraft.setAvgFoodMark(deliveryOrder.getAvgFoodMark());
        deliveryOrderDraft.setPredictedCookingCompleteTime(deliveryOrder.getPredictedCookingCompleteTime());
        deliveryOrderDraft.setPredictedDeliveryTime(deliveryOrder.getPredictedDeliveryTime());

        // Guests are cloned before items because each item's guest id must be translated to the id
        // of its cloned guest.
        deliveryOrderDraft.getGuests().clear();
        // Maps each source guest id to its clone's new id; for example, guest G1 cloned as G7
        // stores G1 to G7.
        Map<Guid, Guid> guestsOldToNew = new HashMap<>();
        for (DeliveryOrderGuest deliveryOrderGuest : deliveryOrder.getGuests()) {
            DeliveryOrderGuest deliveryOrderGuestDraft = EntityUtil.deepCloneWithNewIds(deliveryOrderGuest);
            deliveryOrderGuestDraft.setDeliveryOrder(deliveryOrderDraft);
            deliveryOrderDraft.getGuests().add(deliveryOrderGuestDraft);
            guestsOldToNew.put(deliveryOrderGuest.getId(), deliveryOrderGuestDraft.getId());
        }

        // Combos are cloned before items too, for the same id translation through combosOldToNew.
        deliveryOrderDraft.getCombos().clear();
        Map<Guid, Guid> combosOldToNew = new HashMap<>();
        for (DeliveryOrderComboInfo combo : deliveryOrder.getCombos()) {
            DeliveryOrderComboInfo deliveryOrderComboDraft = EntityUtil.deepCloneWithNewIds(combo);
            deliveryOrderComboDraft.setDeliveryOrder(deliveryOrderDraft);
            deliveryOrderDraft.getCombos().add(deliveryOrderComboDraft);
            combosOldToNew.put(combo.getId(), deliveryOrderComboDraft.getId());
        }

        deliveryOrderDraft.getItems().clear();
        for (DeliveryOrderItem orderItem : deliveryOrder.getItems()) {
            DeliveryOrderItem deliveryOrderItemDraft = EntityUtil.deepCloneWithNewIds(orderItem);
            deliveryOrderItemDraft.setDeliveryOrder(deliveryOrderDraft);
            // Continuing the example, an item with guest id G1 gets G7. An item whose guest id is
            // null or belongs to no guest of this order gets null, because the map lookup misses.
            Guid newGuestId = guestsOldToNew.get(orderItem.getGuestId());
            deliveryOrderItemDraft.setGuestId(newGuestId);
            // Only items that belong to a combo are remapped; for the rest, the clone keeps
            // whatever combo id deepCloneWithNewIds gave it.
            if (orderItem.getComboId() != null) {
                deliveryOrderItemDraft.setComboId(combosOldToNew.get(orderItem.getComboId()));
            }
            deliveryOrderDraft.getItems().add(deliveryOrderItemDraft);
        }

        deliveryOrderDraft.getPaymentItems().clear();
        // Payment items are copied with new ids and attached to the draft; no other ids are
        // remapped for them.
        for (DeliveryPaymentItem paymentItem : deliveryOrder.getPaymentItems()) {
            DeliveryPaymentItem deliveryPaymentItemDraft = EntityUtil.deepCloneWithNewIds(paymentItem);
            deliveryPaymentItemDraft.setDeliveryOrder(deliveryOrderDraft);
            deliveryOrderDraft.getPaymentItems().add(deliveryPaymentItemDraft);
        }

        deliveryOrderDraft.getOpinionMarks().clear();
        // Unlike the other child collections, these clones get no owner reference set here; they
        // are only added to the draft's list.
        for (SurveyItemResponse itemResponse : deliveryOrder.getOpinionMarks()) {
            SurveyItemResponse itemResponseDraft = EntityUtil.deepCloneWithNewIds(itemResponse);
            deliveryOrderDraft.getOpinionMarks().add(itemResponseDraft);
        }

        deliveryOrderDraft.getDiscounts().clear();
        // Discounts are cloned and attached to the draft the same way as payment items.
        for (DeliveryDiscount discount : deliveryOrder.getDiscounts()) {
            DeliveryDiscount discountDraft = EntityUtil.deepCloneWithNewIds(discount);
            discountDraft.setDeliveryOrder(deliveryOrderDraft);
            deliveryOrderDraft.getDiscounts().add(discountDraft);
        }
        return deliveryOrderDraft;
    }
}
