/*
 * Reads and writes delivery orders through the session returned by HibernateSession.get(), using
 * typed criteria for filtered lookups and chunked IN queries for large collections of ids,
 * customers, couriers and terminals. Readers filter by terminal, revision, status, date, phone or
 * customer, and most of them skip force-closed orders. The two write paths, save-or-update and
 * merge, first run a shared pass that deletes child rows the order no longer lists and stamps the
 * modification time from the terminal's clock, then validate the order before handing it to the
 * session. The eviction flag given to the constructor is the only state an instance keeps.
 */
package resto.delivery.dao;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.val;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.delivery.order.DeliveryDiscount;
import resto.delivery.order.DeliveryOrder;
import resto.delivery.order.DeliveryOrderComboInfo;
import resto.delivery.order.DeliveryOrderDraft;
import resto.delivery.order.DeliveryOrderGuest;
import resto.delivery.order.DeliveryOrderItem;
import resto.delivery.paymentitem.DeliveryPaymentItem;
import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.timezone.DeliveryTerminalDateTimeResolver;
import resto.front.User;
import resto.front.customer.Customer;
import resto.front.delivery.DeliveryProblem;
import resto.front.delivery.DeliveryStatus;
import resto.front.survey.SurveyItem;
import resto.front.survey.SurveyItemResponse;
import resto.index.IntervalCriteria;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.Util;
import resto.validate.Validator;

public class DeliveryOrdersDao {

    /**
     * Read only in processAssociationsAndDate; when true, the order's terminal is evicted from the
     * session after the modification time has been resolved from it.
     */
    private final boolean shouldEvictDeliveryTerminal;

    public DeliveryOrdersDao(boolean shouldEvictDeliveryTerminal) {
        this.shouldEvictDeliveryTerminal = shouldEvictDeliveryTerminal;
    }

    /**
     * Returns this terminal's orders whose revision is above knownRevision, so knownRevision 10
     * yields revisions 11 and up. Orders whose last modification came from this terminal's own
     * node and force-closed orders are left out.
     */
    @UsesDB(requiresSync = false)
    public @NotNull
    Collection<DeliveryOrder> loadDeliveryOrders(int knownRevision, @NotNull DeliveryTerminal deliveryTerminal) {
        final Guid terminalId = deliveryTerminal.getId();
        return TypedCriteria.forClass(DeliveryOrder.class)
                .add(DeliveryOrder.REVISION_PROPERTY.greaterThan(knownRevision))
                .add(DeliveryOrder.DELIVERY_TERMINAL_ID.isEqualTo(terminalId))
                .add(DeliveryOrder.LAST_MODIFY_TERMINAL_NODE.isNotEqualTo(terminalId))
                .add(DeliveryOrder.FORCE_CLOSED.isEqualTo(false))
                .list();
    }

    /**
     * Uses the same terminal, last-modifying-node and force-closed filters as the revision-based
     * overload, but selects by id; ids that fail those filters or don't exist are silently absent
     * from the result.
     */
    @UsesDB(requiresSync = false)
    public @NotNull
    Collection<DeliveryOrder> loadDeliveryOrders(@NotNull Collection<Guid> orderIds,
                                                 @NotNull DeliveryTerminal deliveryTerminal) {
        final Guid terminalId = deliveryTerminal.getId();
        // ids are queried in chunks to keep the IN clause bounded
        return PropertyUtil.split1(orderIds, p -> TypedCriteria.forClass(DeliveryOrder.class)
                .add(DeliveryOrder.ID.isIn(p))
                .add(DeliveryOrder.DELIVERY_TERMINAL_ID.isEqualTo(terminalId))
                .add(DeliveryOrder.LAST_MODIFY_TERMINAL_NODE.isNotEqualTo(terminalId))
                .add(DeliveryOrder.FORCE_CLOSED.isEqualTo(false))
                .list()
        );
    }

    /**
     * Open means any of the five listed statuses; unlike most readers here, this query does not
     * exclude force-closed orders.
     */
    @UsesDB(requiresSync = false)
    public @NotNull
    Collection<DeliveryOrder> loadOpenDeliveryOrders(@NotNull DeliveryTerminal deliveryTerminal) {
        final Guid terminalId = deliveryTerminal.getId();
        return TypedCriteria.forClass(DeliveryOrder.class)
                .add(DeliveryOrder.DELIVERY_TERMINAL_ID.isEqualTo(terminalId))
                .add(DeliveryOrder.DELIVERY_STATUS.isIn(
                        DeliveryStatus.UNCONFIRMED,
                        DeliveryStatus.NEW,
                        DeliveryStatus.ON_WAY,
                        DeliveryStatus.DELIVERED,
                        DeliveryStatus.WAITING
                ))
                .list();
    }

    /**
     * Returns null for an unknown id; getDeliveryOrderById is the variant that throws instead.
     */
    @UsesDB(requiresSync = false)
    public @Nullable
    DeliveryOrder tryGetDeliveryOrderById(@NotNull Guid orderId) {
        return HibernateUtil.getById(DeliveryOrder.class, orderId);
    }

    /**
     * Throws RestoException with the id in the message when no order exists, so callers never
     * receive null.
     */
    @UsesDB(requiresSync = false)
    public @NotNull
    DeliveryOrder getDeliveryOrderById(@NotNull Guid orderId) {

        val deliveryOrder = HibernateUtil.getById(DeliveryOrder.class, orderId);
        if (deliveryOrder == null) {
            throw RestoException.format("Cannot find deliveryOrder with id [%s].", orderId);
        }
        return deliveryOrder;
    }

    /**
     * Both date bounds are inclusive, and the query is not limited to one terminal or to orders
     * that are not force-closed.
     */
    @UsesDB(requiresSync = false)
    public @NotNull
    Collection<DeliveryOrder> loadDeliveryOrders(@NotNull Date dateFrom, @NotNull Date dateTo, int knownRevision) {
        return TypedCriteria.forClass(DeliveryOrder.class)
                .add(DeliveryOrder.DELIVERY_DATE.betweenInclusive(dateFrom, dateTo))
                .add(DeliveryOrder.REVISION_PROPERTY.greaterThan(knownRevision))
                .list();
    }

    /**
     * A null terminal searches all terminals, and a null or empty status list matches any status.
     * The date range goes through DateUtils.getBizDaysCriteria rather than a plain between, and
     * force-closed orders are always excluded.
     */
    @UsesDB(requiresSync = false)
    public @NotNull
    Collection<DeliveryOrder> getDeliveriesByDateStatus(@Nullable DeliveryTerminal deliveryTerminal,
                                                        @NotNull Date dateFrom, @NotNull Date dateTo,
                                                        @Nullable List<DeliveryStatus> statuses) {
        TypedCriteria<DeliveryOrder> criteria = TypedCriteria.forClass(DeliveryOrder.class)
                .add(DeliveryOrder.DELIVERY_DATE.satisfies(DateUtils.getBizDaysCriteria(dateFrom, dateTo)))
                .add(DeliveryOrder.FORCE_CLOSED.isEqualTo(false));

        if (deliveryTerminal != null) {
            val terminalId = deliveryTerminal.getId();
            criteria = criteria.add(DeliveryOrder.DELIVERY_TERMINAL_ID.isEqualTo(terminalId));
        }

        if (statuses != null && !statuses.isEmpty()) {
            criteria = criteria.add(DeliveryOrder.DELIVERY_STATUS.isIn(statuses));
        }

        return criteria.list();
    }

    /**
     * Returns every order across all terminals with a revision above knownRevision, with no status
     * or force-closed filter.
     */
    @UsesDB(requiresSync = false)
    public @NotNull
    Collection<DeliveryOrder> loadDeliveryOrders(int knownRevision) {
        return TypedCriteria.forClass(DeliveryOrder.class)
                .add(DeliveryOrder.REVISION_PROPERTY.greaterThan(knownRevision))
                .list();
    }

    /**
     * Counts the same rows loadDeliveryOrders(int) would return, using a row-count projection so
     * no orders are loaded.
     */
    @UsesDB(requiresSync = false)
    public int getDeliveriesCount(int knownRevision) {
        return ((Number) HibernateSession.get().createCriteria(DeliveryOrder.class)
                .add(DeliveryOrder.REVISION_PROPERTY.greaterThan(knownRevision))
                .setProjection(Projections.rowCount())
                .uniqueResult())
                .intValue();
    }

    /**
     * Returns each order that has at least one draft, once, by projecting the distinct order
     * referenced from DeliveryOrderDraft rows.
     */
    @UsesDB(requiresSync = false)
    public @NotNull
    Collection<DeliveryOrder> loadConflictedOrders() {
        return ProjectionBuilder.list(
                HibernateSession.get().createCriteria(DeliveryOrderDraft.class),
                DeliveryOrderDraft.DELIVERY_ORDER.typedDistinctValue()
        );
    }

    /**
     * An order without a source id is returned alone in a new list; otherwise the result is every
     * order sharing its source id, found by query rather than taken from the argument.
     */
    @UsesDB(requiresSync = false)
    public @NotNull
    Collection<DeliveryOrder> loadSplitOrders(DeliveryOrder deliveryOrder) {
        if (deliveryOrder.getSourceId() == null)
            return Lists.newArrayList(deliveryOrder);
        return TypedCriteria.forClass(DeliveryOrder.class)
                .add(DeliveryOrder.SOURCE_ID.isEqualTo(deliveryOrder.getSourceId()))
                .list();
    }

    /**
     * Children are pruned and the date stamped before validation, so validation sees the final
     * modification time. The flush sends the orphan deletes and this write to the database before
     * the method returns.
     */
    @UsesDB(write = true, requiresSync = false)
    public void saveOrUpdateDeliveryOrder(@NotNull DeliveryOrder deliveryOrder) {

        processAssociationsAndDate(deliveryOrder);

        Validator.validate(deliveryOrder);
        HibernateSession.get().saveOrUpdate(deliveryOrder);

        HibernateSession.get().flush();
    }

    /**
     * Follows the same prune, stamp and validate steps as saveOrUpdateDeliveryOrder but does not
     * flush. The managed instance returned by merge is discarded, so later changes to the argument
     * are not tracked by the session.
     */
    @UsesDB(write = true, requiresSync = false)
    public void mergeDeliveryOrder(@NotNull DeliveryOrder deliveryOrder) {
        processAssociationsAndDate(deliveryOrder);

        Validator.validate(deliveryOrder);
        HibernateSession.get().merge(deliveryOrder);
    }

    // Deletes child rows no longer referenced by the order and stamps the modification time.
    private void processAssociationsAndDate(DeliveryOrder deliveryOrder) {
        processDeliveryOrderGuests(deliveryOrder);
        processDeliveryOrderCombos(deliveryOrder);
        processDeliveryOrderItems(deliveryOrder);
        processDeliveryDiscounts(deliveryOrder);
        processDeliveryPaymentItems(deliveryOrder);
        processOpinionMarks(deliveryOrder);

        // The time comes from the terminal's resolver, so the stamp is in that terminal's local
        // time rather than the server's.
        val currentTime = DeliveryTerminalDateTimeResolver.getCurrentTime(deliveryOrder.getDeliveryTerminal());
        deliveryOrder.setLastModifyDate(currentTime.getCurrentDateTime());
        // Eviction happens only after the resolver has read the terminal, and only when the order
        // has a terminal and the constructor flag is set.
        if (deliveryOrder.getDeliveryTerminal() != null && this.shouldEvictDeliveryTerminal) {
            HibernateSession.get().evict(deliveryOrder.getDeliveryTerminal());
        }
    }

    /**
     * Prepends problemText to the existing problem text with a newline unless it is already
     * contained there. For example, existing "B" plus new "A" gives "A\nB", and adding "A" again
     * leaves the problem unchanged. Empty existing text is replaced outright, and the result is
     * passed through Util.truncateString with a limit of 1000 before being stored as a new
     * DeliveryProblem flagged true.
     */
    private static void appendProblem(@NotNull DeliveryOrder deliveryOrder, @NotNull String problemText) {

        final DeliveryProblem problem = deliveryOrder.getProblem();
        String newProblem;
        if (StringUtils.isEmpty(problem.getProblem())) {
            newProblem = problemText;
        } else if (!problem.getProblem().contains(problemText)) {
            newProblem = String.format("%s\n%s", problemText, problem.getProblem());
        } else {
            return;
        }

        deliveryOrder.setProblem(new DeliveryProblem(Util.truncateString(newProblem, 1000), true));
    }

    private void processOpinionMarks(DeliveryOrder deliveryOrder) {
        // Collectors.toMap throws IllegalStateException if two opinion marks share an id; the same
        // holds for every child map built in this class.
        final Map<Guid, SurveyItemResponse> newItemsById = deliveryOrder.getOpinionMarks()
                .stream()
                .collect(Collectors.toMap(SurveyItemResponse::getId, sir -> sir));

        // Stored responses are found by order id rather than by order entity, unlike the other
        // child lookups.
        final Collection<SurveyItemResponse> existingItems = TypedCriteria.forClass(SurveyItemResponse.class)
                .add(SurveyItemResponse.DELIVERY_ORDER_ID.isEqualTo(deliveryOrder.getId()))
                .list();

        // Only deletes rows absent from the order's list; responses that are new or changed are
        // not written here.
        for (SurveyItemResponse itemResponse : existingItems) {
            if (!newItemsById.containsKey(itemResponse.getId()))
                HibernateSession.get().delete(itemResponse);
        }
    }

    /**
     * Keeps every stored guest whose id is still in the order's guest list and deletes the rest;
     * for example, stored guests 1, 2 and 3 against a list of 1 and 3 delete guest 2.
     */
    private void processDeliveryOrderGuests(@NotNull DeliveryOrder deliveryOrder) {
        val guestsById = deliveryOrder.getGuests()
                .stream()
                .collect(Collectors.toMap(DeliveryOrderGuest::getId, g -> g));

        Collection<DeliveryOrderGuest> guests = TypedCriteria.forClass(DeliveryOrderGuest.class)
                .add(DeliveryOrderGuest.DELIVERY_ORDER.isEqualTo(deliveryOrder))
                .list();

        for (val oldGuest : guests) {
            if(!guestsById.containsKey(oldGuest.getId()))
                HibernateSession.get().delete(oldGuest);
        }
    }

    /**
     * Same pruning as for guests, applied to combo rows: stored combos whose id the order no
     * longer lists are deleted.
     */
    private void processDeliveryOrderCombos(@NotNull DeliveryOrder deliveryOrder) {
        final Map<Guid, DeliveryOrderComboInfo> combosById = deliveryOrder.getCombos()
                .stream()
                .collect(Collectors.toMap(DeliveryOrderComboInfo::getId, g -> g));

        final Collection<DeliveryOrderComboInfo> combos = TypedCriteria.forClass(DeliveryOrderComboInfo.class)
                .add(DeliveryOrderComboInfo.DELIVERY_ORDER.isEqualTo(deliveryOrder))
                .list();

        for (val oldCombo : combos) {
            if(!combosById.containsKey(oldCombo.getId()))
                HibernateSession.get().delete(oldCombo);
        }
    }

    /**
     * Passes an empty moved-id list, so every stored item missing from the order's item list is
     * deleted.
     */
    private void processDeliveryOrderItems(@NotNull DeliveryOrder deliveryOrder) {
        processDeliveryOrderItems(deliveryOrder, Lists.newArrayList());
    }

    /**
     * movedOrderItems exempts ids from deletion: stored items 1, 2 and 3 against an order list of
     * 1, with item 2 marked as moved, delete only item 3.
     */
    private void processDeliveryOrderItems(@NotNull DeliveryOrder deliveryOrder,
                                           @NotNull Collection<Guid> movedOrderItems) {

        final Map<Guid, DeliveryOrderItem> itemById = deliveryOrder.getItems()
                .stream()
                .collect(Collectors.toMap(DeliveryOrderItem::getId, i -> i));

        Collection<DeliveryOrderItem> items = TypedCriteria.forClass(DeliveryOrderItem.class)
                .add(DeliveryOrderItem.DELIVERY_ORDER.isEqualTo(deliveryOrder))
                .list();

        // items moved to another order are kept
        for (val oldItem : items) {
            if (!itemById.containsKey(oldItem.getId()) && !movedOrderItems.contains(oldItem.getId()))
                HibernateSession.get().delete(oldItem);
        }
    }

    /**
     * Deletes stored payment items whose id is no longer in the order's payment item list; the map
     * values are never read, only its keys.
     */
    private void processDeliveryPaymentItems(@NotNull DeliveryOrder deliveryOrder) {

        val paymentItemsIds = deliveryOrder.getPaymentItems()
                .stream()
                .collect(Collectors.toMap(DeliveryPaymentItem::getId, p -> p));

        Collection<DeliveryPaymentItem> paymentItems = TypedCriteria.forClass(DeliveryPaymentItem.class)
                .add(DeliveryPaymentItem.DELIVERY_ORDER.isEqualTo(deliveryOrder))
                .list();

        for (val paymentItem : paymentItems) {
            if (!paymentItemsIds.containsKey(paymentItem.getId()))
                HibernateSession.get().delete(paymentItem);
        }
    }

    /**
     * Deletes stored discounts whose id is no longer in the order's discount list, in the same way
     * as payment items.
     */
    private void processDeliveryDiscounts(@NotNull DeliveryOrder deliveryOrder) {

        val discountItemsIds = deliveryOrder.getDiscounts()
                .stream()
                .collect(Collectors.toMap(DeliveryDiscount::getId, p -> p));

        Collection<DeliveryDiscount> discounts = TypedCriteria.forClass(DeliveryDiscount.class)
                .add(DeliveryDiscount.DELIVERY_ORDER.isEqualTo(deliveryOrder))
                .list();

        for (val discount : discounts) {
            if (!discountItemsIds.containsKey(discount.getId()))
                HibernateSession.get().delete(discount);
        }
    }

    /**
     * Deletes only the order itself; no child pruning is run first.
     */
    @UsesDB(write = true, requiresSync = false)
    public void removeDeliveryOrder(@NotNull DeliveryOrder deliveryOrder) {
        HibernateSession.get().delete(deliveryOrder);
    }

    @UsesDB(requiresSync = false)
    public @Nullable
    DeliveryPaymentItem getDeliveryPaymentItem(@NotNull Guid id) {
        return HibernateUtil.getById(DeliveryPaymentItem.class, id);
    }

    @UsesDB(requiresSync = false)
    public @Nullable
    DeliveryOrderItem getDeliveryOrderItem(@NotNull Guid id) {
        return HibernateUtil.getById(DeliveryOrderItem.class, id);
    }

    @UsesDB(requiresSync = false)
    public @Nullable
    DeliveryOrderGuest getDeliveryOrderGuest(@NotNull Guid id) {
        return HibernateUtil.getById(DeliveryOrderGuest.class, id);
    }

    @UsesDB(requiresSync = false)
    public @Nullable
    DeliveryOrderComboInfo getDeliveryOrderCombo(@NotNull Guid id) {
        return HibernateUtil.getById(DeliveryOrderComboInfo.class, id);
    }

    @UsesDB(requiresSync = false)
    public @Nullable
    DeliveryDiscount getDeliveryDiscount(@NotNull Guid id) {
        return HibernateUtil.getById(DeliveryDiscount.class, id);
    }

    /**
     * Looks up the response for one survey item within one order, returning null when none exists.
     */
    @UsesDB(requiresSync = false)
    public @Nullable
    SurveyItemResponse getSurveyItemResponseBySurveyItem(@NotNull Guid deliveryOrderId, @NotNull SurveyItem surveyItem) {

        return TypedCriteria
                .forClass(SurveyItemResponse.class)
                .add(SurveyItemResponse.DELIVERY_ORDER_ID.isEqualTo(deliveryOrderId))
                .add(SurveyItemResponse.SURVEY_ITEM.isEqualTo(surveyItem))
                .uniqueResult();
    }

    /**
     * Only orders with status CLOSED are returned; a null maxResults is passed to
     * setOptionalMaxResults together with the delivery date ordering arguments.
     */
    @UsesDB(requiresSync = false)
    public @NotNull
    List<DeliveryOrder> getCustomerClosedDeliveryOrders(@NotNull Customer customer, @Nullable Integer maxResults) {
        return TypedCriteria.forClass(DeliveryOrder.class)
                .add(DeliveryOrder.CUSTOMER.isEqualTo(customer))
                .add(DeliveryOrder.DELIVERY_STATUS.isEqualTo(DeliveryStatus.CLOSED))
                .setOptionalMaxResults(maxResults, DeliveryOrder.DELIVERY_DATE, false)
                .list();
    }

    @UsesDB(requiresSync = false)
    public @NotNull
    List<DeliveryOrder> getCustomerDeliveryOrders(@NotNull Customer customer, @Nullable Integer maxResults) {
        return TypedCriteria.forClass(DeliveryOrder.class)
                .add(DeliveryOrder.CUSTOMER.isEqualTo(customer))
                .setOptionalMaxResults(maxResults, DeliveryOrder.DELIVERY_DATE, false)
                .list();
    }

    /**
     * Because the limit is applied inside each chunk's query, the combined list can hold more than
     * maxResults orders when the customers span several chunks.
     */
    @UsesDB(requiresSync = false)
    public @NotNull
    List<DeliveryOrder> getCustomersDeliveryOrders(@NotNull Collection<Customer> customers, @Nullable Integer maxResults) {
        return PropertyUtil.split1(customers,
                customer -> TypedCriteria.forClass(DeliveryOrder.class)
                        .add(DeliveryOrder.CUSTOMER.isIn(customer))
                        .setOptionalMaxResults(maxResults, DeliveryOrder.DELIVERY_DATE, false)
                        .list()
        );
    }

    @UsesDB(requiresSync = false)
    public @NotNull
    List<DeliveryOrder> getDeliveriesByCouriers(Collection<User> couriers,
                                                boolean includeCancelled,
                                                boolean includeNew,
                                                boolean includeWaiting) {

        // ON_WAY and DELIVERED are always included; the flags add NEW and WAITING, so includeNew
        // true with includeWaiting false gives ON_WAY, DELIVERED and NEW. The list must be mutable
        // for these additions.
        final Collection<DeliveryStatus> allowedDeliveryStatuses = Lists.newArrayList(
            DeliveryStatus.ON_WAY,
            DeliveryStatus.DELIVERED
        );

        if(includeNew)
            allowedDeliveryStatuses.add(DeliveryStatus.NEW);
        if(includeWaiting)
            allowedDeliveryStatuses.add(DeliveryStatus.WAITING);

        return PropertyUtil.split1(couriers, couriersPart -> {
            final Disjunction disjunction = Restrictions.disjunction();
            disjunction.add(DeliveryOrder.DELIVERY_STATUS.isIn(
                allowedDeliveryStatuses
            ));
            // orders cancelled within the last hour are included as well
            if (includeCancelled) {
                // The cutoff uses LocalDateTime.now() from the JVM clock and default zone, not the
                // terminal's resolved time, and each chunk computes its own cutoff.
                val oneHourAgo = DateUtils.toDate(LocalDateTime.now().minusHours(1));

                val canceledStatusConjunction = Restrictions.conjunction();
                canceledStatusConjunction.add(DeliveryOrder.DELIVERY_STATUS.isEqualTo(DeliveryStatus.CANCELLED));
                canceledStatusConjunction.add(DeliveryOrder.CANCEL_TIME.greaterOrEquals(oneHourAgo));
                disjunction.add(canceledStatusConjunction);
            }

            // The status disjunction is combined with the courier chunk and the force-closed
            // filter, so an order must match all three.
            final TypedCriteria<DeliveryOrder> criteria = TypedCriteria.forClass(DeliveryOrder.class)
                .add(DeliveryOrder.FORCE_CLOSED.isEqualTo(false))
                .add(DeliveryOrder.COURIER.isIn(couriersPart))
                .add(disjunction);

            return criteria.list();
        });
    }

    /**
     * Delegates with a one-element set, so the result and flags behave exactly as in
     * getDeliveriesByCouriers.
     */
    @UsesDB(requiresSync = false)
    public @NotNull
    List<DeliveryOrder> getDeliveriesByCourier(User courier,
                                               boolean includeCancelled,
                                               boolean includeNew,
                                               boolean includeWaiting) {
        return getDeliveriesByCouriers(
            Sets.newHashSet(courier),
            includeCancelled,
            includeNew,
            includeWaiting
        );
    }

    /**
     * Matches the phone exactly as given, skips closed statuses and force-closed orders, and
     * passes maxResults as in the customer lookups.
     */
    @UsesDB(requiresSync = false)
    public @NotNull
    Collection<DeliveryOrder> loadDeliveryOrdersByPhone(@NotNull String phone,
                                                        @Nullable Integer maxResults) {
        return TypedCriteria.forClass(DeliveryOrder.class)
                .add(DeliveryOrder.DELIVERY_STATUS.isNotIn(DeliveryStatus.CLOSED_STATUSES))
                .add(DeliveryOrder.DELIVERY_PHONE_NUMBER.isEqualTo(phone))
                .add(DeliveryOrder.FORCE_CLOSED.isEqualTo(false))
                .setOptionalMaxResults(maxResults, DeliveryOrder.DELIVERY_DATE, false)
                .list();
    }

    @UsesDB(requiresSync = false)
    public @NotNull
    Map<DeliveryTerminal, Integer> getActiveDeliveriesCountByTerminals(@NotNull Collection<DeliveryTerminal> terminals,
                                                                       @NotNull Date dateFrom, @NotNull Date dateTo) {
        // Terminals sharing an id would make toMap throw IllegalStateException.
        Map<Guid, DeliveryTerminal> terminalsById = terminals.stream()
                .collect(Collectors.toMap(DeliveryTerminal::getId, dt -> dt));
        // each row is [terminal id, number of active orders]
        List<Object[]> rows = PropertyUtil.split1(terminalsById.keySet(), terminalIdsPart -> {
            // Grouping by terminal id means a terminal with no active orders in the inclusive date
            // range produces no row.
            Criteria criteria = HibernateSession.get().createCriteria(DeliveryOrder.class)
                    .add(DeliveryOrder.DELIVERY_STATUS.isNotIn(DeliveryStatus.CLOSED_STATUSES))
                    .add(DeliveryOrder.FORCE_CLOSED.isEqualTo(false))
                    .add(DeliveryOrder.DELIVERY_DATE.satisfies(IntervalCriteria.betweenInclusive(dateFrom, dateTo)))
                    .add(DeliveryOrder.DELIVERY_TERMINAL_ID.isIn(terminalIdsPart))
                    .setProjection(Projections.projectionList()
                            .add(DeliveryOrder.DELIVERY_TERMINAL_ID.groupBy())
                            .add(DeliveryOrder.ID.count())
                    );
            return criteria.list();
        });
        // Terminals without a row are absent from the map rather than mapped to zero; for
        // terminals A and B where only A has three active orders, the result is {A: 3}.
        final Map<DeliveryTerminal, Integer> result = new HashMap<>();
        for (Object[] row : rows) {
            Guid key = (Guid) row[0];
            DeliveryTerminal deliveryTerminal = terminalsById.get(key);
            Number value = (Number) row[1];
            result.put(deliveryTerminal, value.intValue());
        }
        return result;
    }
}
