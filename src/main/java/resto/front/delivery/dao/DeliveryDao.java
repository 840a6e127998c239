/*
 * Reads and writes Delivery records through Hibernate criteria queries, filtering them by group,
 * status, date, department, customer, order or cash session. Each query builds its filters on
 * TypedCriteria or a plain Criteria and lists the matching rows. Saving bumps the customer's
 * revision and validates the delivery before handing it to the current session. Two lookups reach
 * order data indirectly: order ids go through a temporary table keyed by a fresh request id, and
 * session ids go through a subquery on payment events.
 */
package resto.front.delivery.dao;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Subqueries;
import org.hibernate.transform.DistinctRootEntityResultTransformer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderPaymentEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Group;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RestoTemp;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.front.customer.Customer;
import resto.front.delivery.Delivery;
import resto.front.delivery.DeliveryStatus;
import resto.index.IntervalCriteria;
import resto.rpc.NotTransacted;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.validate.Validator;

/**
 * Dao-объект для работы с доставкой в БД
 *
 */
public class DeliveryDao {
    /**
     * Used only by getClosedByPeriod, to resolve a Group from its id in a call of its own.
     */
    private final EntityManager entityManager;

    public DeliveryDao(@NotNull EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * <p/>
     * Сохранить форму доставки. Приращивает ревизию клиента доставки, если он задан.
     *
     * @param delivery форма доставки
     */
    @UsesDB(write = true)
    public void saveOrUpdate(@NotNull Delivery delivery) {
        // The customer's revision is bumped before validation and saving, so a saved delivery
        // always goes with a bumped customer revision.
        Customer customer = delivery.getCustomer();
        if (customer != null)
            customer.bumpRevision();

        // Validation runs before the entity reaches the session, so saveOrUpdate is only called on
        // a delivery that got past the validator.
        Validator.validate(delivery);
        HibernateSession.get().saveOrUpdate(delivery);
    }

    /**
     * <p/>
     * Поиск активных доставок для группы
     *
     * @param group группа
     * @return список доставок
     */
    public @NotNull
    @UsesDB
    Collection<Delivery> getActiveByGroup(@NotNull Group group) {
        // Only these five statuses count as active; a delivery in any other status, including the
        // closed ones, is left out.
        return TypedCriteria.forClass(Delivery.class)
                .add(Delivery.GROUP.isEqualTo(group))
                .add(Delivery.STATUS.isIn(DeliveryStatus.UNCONFIRMED,
                        DeliveryStatus.NEW, DeliveryStatus.ON_WAY,
                        DeliveryStatus.DELIVERED, DeliveryStatus.WAITING))
                .list();
    }

    /**
     * <p/>
     * Поиск закрытых доставок за период
     *
     * @param dateCriteria критерий по датам
     * @param groupId      гуид группы
     * @return список доставок
     */
    @NotTransacted
    public @NotNull
    Collection<Delivery> getClosedByPeriod(@NotNull IntervalCriteria<Date> dateCriteria, @NotNull Guid groupId) {
        // The group is loaded through the entity manager in its own transacted call before the
        // read-only query starts, because the method itself is marked NotTransacted.
        final Group group = getGroupByIdFromEntityManager(groupId);
        return HibernateSession.execReadonly(() ->
                TypedCriteria.forClass(Delivery.class)
                        .add(Delivery.STATUS.isIn(DeliveryStatus.CLOSED_STATUSES))
                        .add(Delivery.DATE.satisfies(dateCriteria))
                        .add(Delivery.GROUP.isEqualTo(group))
                        .list());
    }


    /**
     * Wraps getStrict in entityManager.callTransacted, so the lookup gets its own transaction
     * whatever the caller's state.
     */
    private Group getGroupByIdFromEntityManager(Guid groupId) {
        return entityManager.callTransacted(() ->
                entityManager.getStrict(Group.class, groupId));
    }

    /**
     * <p/>
     * Поиск доставки по идентификатору.
     *
     * @param id идентификатор доставки
     * @return форма доставки или null
     */
    @UsesDB
    public @Nullable
    Delivery tryGetById(Guid id) {
        // Filters on the primary id, so at most one row matches; uniqueResult gives null when none
        // does.
        return TypedCriteria.forClass(Delivery.class)
                .add(Delivery.ID.isEqualTo(id))
                .uniqueResult();
    }

    /**
     * Marked as writing because it inserts and deletes rows in the temporary table, even though it
     * only returns deliveries.
     */
    @UsesDB(write = true)
    public Collection<Delivery> getByOrderIds(final Set<Guid> orderIds) {
        Criteria rootCriterion = HibernateSession.get().createCriteria(Delivery.class);
        // Collapses duplicate root rows, so each delivery appears once in the list.
        rootCriterion.setResultTransformer(DistinctRootEntityResultTransformer.INSTANCE);
        // A fresh id per call keys this call's rows in the temporary table, so concurrent calls do
        // not see each other's order ids.
        Guid requestId = Guid.next();
        try {
            // идентификаторы заказов передаются в запрос через временную таблицу
            RestoTemp.fillData(HibernateSession.getJDBCConnection(), requestId, orderIds);
            // The subquery reads back exactly the rows stored under requestId.
            rootCriterion.add(Delivery.ORDER_ID.isIn(RestoTemp.detachedCriteria(requestId)));
            return rootCriterion.list();
        } finally {
            // Runs in finally, so the temporary rows are removed even when the query throws.
            RestoTemp.clearData(HibernateSession.getJDBCConnection(), requestId);
        }
    }

    @UsesDB
    public Collection<Delivery> getBySessionIds(final Collection<Guid> sessionIds) {
        // The query runs once for each part of sessionIds that PropertyUtil.split1 passes to the
        // lambda, and the lists it returns are gathered into result.
        List<Delivery> result = PropertyUtil.split1(sessionIds, sessionIdsPart -> {
            Criteria rootCriterion = HibernateSession.get().createCriteria(Delivery.class, "d");
            rootCriterion.setResultTransformer(DistinctRootEntityResultTransformer.INSTANCE);

            // Selects the order ids of payment events in the given sessions; a delivery matches
            // when its order id is among them. An order with several events in one session yields
            // repeated ids, which the distinct transformer above absorbs.
            DetachedCriteria orderCriteria = DetachedCriteria.forClass(OrderPaymentEvent.class);
            orderCriteria.add(OrderPaymentEvent.SESSION_ID.isIn(sessionIdsPart))
                    .setProjection(OrderPaymentEvent.ORDER_ID.value());
            rootCriterion.add(Subqueries.propertyIn(Delivery.ORDER_ID.getName(), orderCriteria));
            return rootCriterion.list();
        });
        return result;
    }

    /**
     * Получает все заказы доставки, созданные для переданного клиента.
     * @param customer клиент, не {@code null}
     * @return {@link List} с заказами доставки
     */
    @UsesDB(requiresSync = false)
    public @NotNull List<Delivery> getAllCustomerDeliveries(@NotNull Customer customer) {

        // No status or date filter is applied, so closed and active deliveries alike are returned.
        return TypedCriteria.forClass(Delivery.class)
                .add(Delivery.CUSTOMER.isEqualTo(customer))
                .list();
    }

    /**
     * Возвращает закрытые курьерские (не самовывоз) доставки в заданном диапазоне бизнес-дней,
     * у которых не заполнены координаты.
     * @param dateFrom левая дата диапазона
     * @param dateTo правая дата диапазона
     * @return список закрытых доставок без координат
     */
    @UsesDB(requiresSync = false)
    public @NotNull List<Delivery> getClosedCourierDeliveriesWithoutCoordinates(@NotNull Date dateFrom,
                                                                                @NotNull Date dateTo) {
        // Missing coordinates are detected by a null latitude alone; the longitude is not checked.
        return
            TypedCriteria.forClass(Delivery.class)
            .add(Delivery.DATE.satisfies(DateUtils.getBizDaysCriteria(dateFrom, dateTo)))
            .add(Delivery.STATUS.isEqualTo(DeliveryStatus.CLOSED))
            .add(Delivery.IS_SELF_SERVICE.isEqualTo(false))
            .add(Delivery.LATITUDE.isNull())
            .list();
    }

    /**
     * Возвращает закрытые курьерские (не самовывоз) доставки в заданном диапазоне бизнес-дней,
     * у которых заполнены координаты.
     * @param dateFrom левая дата диапазона
     * @param dateTo правая дата диапазона
     * @return список закрытых доставок с координатами
     */
    @UsesDB(requiresSync = false)
    public @NotNull List<Delivery> getClosedCourierDeliveries(Date dateFrom, Date dateTo) {
        // Complements the method above for the same date range and filters: together they split
        // the closed courier deliveries on whether latitude is null.
        return
            TypedCriteria.forClass(Delivery.class)
            .add(Delivery.DATE.satisfies(DateUtils.getBizDaysCriteria(dateFrom, dateTo)))
            .add(Delivery.STATUS.isEqualTo(DeliveryStatus.CLOSED))
            .add(Delivery.IS_SELF_SERVICE.isEqualTo(false))
            .add(Delivery.LATITUDE.isNotNull())
            .list();
    }

    /**
     * Возвращает все доставки, которые попадают во временной диапазон и есть в переданном списке {@code departments}.
     * 
     * @param dateFrom    левая граница временного диапазона
     * @param dateTo      правая граница временного диапазона
     * @param departments список ресторанов
     * @return доставки, которые попадают во временной диапазон и есть в переданном списке {@code departments}
     */
    @UsesDB
    public @NotNull Collection<Delivery> getByInterval(final Date dateFrom,
                                                       final Date dateTo,
                                                       final @Nullable List<DepartmentEntity> departments) {

        // Runs the interval query once per part of departments given by PropertyUtil.split1. The
        // lower date bound is included, so a delivery dated exactly dateFrom is returned.
        List<Delivery> deliveries = PropertyUtil.split1(departments, departmentsPart -> TypedCriteria
                .forClass(Delivery.class)
                .add(Delivery.DATE.satisfies(IntervalCriteria.betweenIncludingLower(dateFrom, dateTo)))
                .add(Delivery.DEPARTMENT.isIn(departmentsPart))
                .list());
        return deliveries;
    }

}
