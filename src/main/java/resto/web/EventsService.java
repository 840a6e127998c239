/*
 * Serves the event journal and sales-event data as remote operations: event metadata, filtered
 * journal queries, session-close events and reports, and payments, transactions and item sales by
 * order or session. A few further operations fire export or edit events, save journal presets and
 * edit payment transactions. Most reads build Hibernate criteria through TypedCriteria and pass
 * large id collections through the PropertyUtil split and lazySplit helpers, which run the given
 * query once per part of the ids and merge or chain the results. The aggregate methods
 * getOrderPaymentAndTransactionsAndPayInOutEvents and getOrderEvents call the narrower queries and
 * DAOs in turn and pack the results into an OrderAndSessionDto. The write operations take the
 * acting user and the modification stamp from the current terminal session's OperationInfo.
 */
package resto.web;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TipsPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.PayInOutEvent;
import resto.back.reserves.ReservesService;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.back.sales.dao.ItemSaleEventsDao;
import resto.back.sales.dao.OrderPaymentEventsDao;
import resto.back.vatinvoice.dto.OrderVatInvoiceCustomerDto;
import resto.back.vatinvoice.model.VatInvoice;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Group;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.db.hibernate.TypedCriteria;
import resto.db.maintenance.DatabaseErrorCode;
import resto.devices.AgentDevice;
import resto.event.BackEvents;
import resto.event.EventAttributeMetadata;
import resto.event.EventGroupMetadata;
import resto.event.EventTypeMetadata;
import resto.event.EventsJournalPreset;
import resto.event.EventsMetadata;
import resto.event.RestoEvent;
import resto.event.UserEvent;
import resto.event.UserEventAttribute;
import resto.event.UserEventSeverity;
import resto.front.delivery.Delivery;
import resto.front.delivery.DeliveryDto;
import resto.front.delivery.DeliveryService;
import resto.front.payment.PaymentGroup;
import resto.front.payment.SessionFullReport;
import resto.front.reserve.Reserve;
import resto.front.reserve.ReserveDto;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.Permission;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

/**
 * Сервис для работы с журналом событий
 */
@RemoteService(name = "events")
public class EventsService {
	//Публичные методы  ----------------------------------------------------------------------------------------------
	/**
	 * Получение списка типов событий
	 * @return список типов событий
	 */
	@Op
	@UsesDB(requiresSync = false)
	public static Collection<EventTypeMetadata> getUserEventTypes() {
		// Delegates to the EventsMetadata instance from RestoServiceLocator, as do the group and
		// attribute getters below.
		return RestoServiceLocator.get(EventsMetadata.class).getAvailableEventTypes();
	}

	/**
	 * Получение списка групп событий
	 * @return список групп событий
	 */
	@Op
	@UsesDB(requiresSync = false)
	public static Collection<EventGroupMetadata> getUserEventGroups() {
		return RestoServiceLocator.get(EventsMetadata.class).getAvailableEventGroups();
	}

	/**
	 * Получение списка атрибутов события
	 * @return список атрибутов события
	 */
	@Op
	@UsesDB(requiresSync = false)
	public static Collection<EventAttributeMetadata> getUserEventAttributes() {
		return RestoServiceLocator.get(EventsMetadata.class).getAvailableEventAttributes();
	}

	/**
	 * Получение списка событий
	 * @param fromTime начало периода
	 * @param toTime окончание периода
	 * @param departments коллекция подразделений
	 * @param eventTypes коллекция кодов типов событий
	 *                   если null, то события будут отбираться по параметру eventSeverity
	 * @param eventSeverity приоритет, максимум которого будет задан в отборе событий
	 *                      если null, то события будут отбираться по параметру eventTypes
	 * @param fieldValues отбор по значениям полей
	 * @return список событий
	 */
	@Op
	@UsesDB(lazyResult = true, requiresSync = false)
	public static Iterator<UserEvent> getUserEventsList(
			@Arg("fromTime") Date fromTime,
			@Arg("toTime") Date toTime,
			@Arg("departments") @Nullable Set<DepartmentEntity> departments,
			@Arg("eventTypes") Set<String> eventTypes,
			@Arg("eventSeverity") @Nullable UserEventSeverity eventSeverity,
			@Arg("fieldValues") Map<String, Object> fieldValues
	) {
		// With both filters null there is no way to choose event types, so the call is rejected
		// before any query runs; when both are given, eventTypes wins and eventSeverity is
		// ignored.
		if(eventTypes == null && eventSeverity == null) {
			throw RestoException.format("One of parameter eventTypes or eventSeverity must be set up.");
		}

		// Severity is used only as a fallback: the type ids it yields come from the metadata, not
		// from the stored events.
		final Collection<String> eventTypesEffective =
				(eventTypes != null) ? eventTypes :
				RestoServiceLocator.get(EventsMetadata.class).getAvailableEventTypeIds(eventSeverity);
		try {
			// Both the type ids and the departments are cut into parts, getUserEventsListImpl runs
			// for each pair of parts, and the lazy iterators are chained, with
			// RestoEvent::getDepartment given as the department accessor.
			return PropertyUtil.lazySplit2(eventTypesEffective, departments, RestoEvent::getDepartment,
					(et, ds) -> getUserEventsListImpl(fromTime, toTime, et, ds, fieldValues));
		} catch (Exception e){
			// Only exceptions thrown while this call runs are wrapped into a displayable DB_ERROR;
			// anything the returned iterator throws later, while the caller consumes it, escapes
			// this handler.
			throw DisplayableException
					.message(RestoServerErrors.EventsService_lazyFetchAllError)
					.code(DatabaseErrorCode.DB_ERROR)
					.cause(e);
		}
	}

	/**
	 * Builds the query for one pair of parts; the ordering by date and then by id gives a stable
	 * sequence in which events with equal dates are broken by id.
	 */
	@NotNull
	private static Iterator<UserEvent> getUserEventsListImpl(Date fromTime, Date toTime, @NotNull PropertyValues<? extends String> eventTypesPart, @NotNull PropertyValues<? extends DepartmentEntity> departmentsPart, Map<String, Object> fieldValues) {
		Conjunction conjunction = Restrictions.conjunction();

		// The date window, type part and department part go into a single AND, to which the
		// attribute subquery is added below when field filters are given.
		conjunction.add(UserEvent.DATE.betweenIncludingLower(fromTime, toTime));
		conjunction.add(UserEvent.EVENT_TYPE.isIn(eventTypesPart));
		conjunction.add(UserEvent.DEPARTMENT.isIn(departmentsPart));

		if(!MapUtils.isEmpty(fieldValues)) {
			final DetachedCriteria attributeCriteria = DetachedCriteria.forClass(UserEventAttribute.class);
			final Collection<Criterion> fieldCriteriaList = new ArrayList<>();

			for(Map.Entry<String, Object> fieldValueEntry : fieldValues.entrySet()) {
				final Object value = fieldValueEntry.getValue();
				// Null values are skipped entirely, so they neither restrict the result nor count
				// towards the number of conditions that must match.
				if(value == null) {
					continue;
				}
				// The attribute column to compare is chosen by the runtime class of the value, and
				// the value is converted to its stored form before the comparison.
				@SuppressWarnings("unchecked")
				final Property<Object> property = (Property<Object>)UserEventAttribute.getPropertyByType(value.getClass());
				final Object convertedValue = UserEventAttribute.convertValue(value);

				Criterion compareCriterion;

				// String values go through like with MatchMode.EXACT, which builds a pattern equal
				// to the whole string rather than a substring match; every other type uses plain
				// equality.
				if(UserEventAttribute.VALUE_STRING.equals(property)) {
					compareCriterion = property.like(convertedValue.toString(), MatchMode.EXACT);
				} else {
					compareCriterion = property.isEqualTo(convertedValue);
				}

				// Each condition pairs the attribute name with its value, so a filter entry
				// "table" -> "5" matches only attribute rows named "table" whose value matches
				// "5".
				final Criterion fieldCriterion = HibernateUtil.and(
						UserEventAttribute.ATTRIBUTE_NAME.isEqualTo(fieldValueEntry.getKey()),
						compareCriterion
				);

				fieldCriteriaList.add(fieldCriterion);
			}

			// Событие подходит, если у него совпали все заданные поля: число совпавших атрибутов равно числу условий
			if(!fieldCriteriaList.isEmpty()) {
				// The OR of all conditions picks attribute rows that match any field, and the
				// grouping below then counts them per event.
				attributeCriteria.add(HibernateUtil.or(fieldCriteriaList));

				// The group-by text is raw SQL with the condition count built in; with three
				// fields it reads "date, event_id having count(*) = 3", so an event whose
				// attributes match only two of them is dropped.
				String groupBy = "date, event_id having count(*) = " + fieldCriteriaList.size();
				String[] aliases = new String[] { "event_id"};
				Type[] types = new Type[] { StandardBasicTypes.INTEGER };
				// The projected event_id column is typed INTEGER and compared with event.id
				// through the "event" alias that the main criteria is created with below, so the
				// alias and the column names must stay in step with the mapping.
				Projection projection = Projections.sqlGroupProjection("event_id", groupBy, aliases, types);
				attributeCriteria.setProjection(projection);
				conjunction.add(Subqueries.propertyIn("event.id", attributeCriteria));
			}
		}

		// The alias "event" here is the one the attribute subquery refers to through "event.id".
		final Criteria criteria = HibernateSession.get().createCriteria(UserEvent.class, "event");
		criteria.add(conjunction);
		criteria.addOrder(UserEvent.DATE.sortAsc());
		criteria.addOrder(UserEvent.ID.sortAsc());

		@SuppressWarnings("unchecked")
		Iterator<UserEvent> userEventIterator = HibernateUtil.lazyFetchAll(UserEvent.class, criteria);
		return userEventIterator;
	}

	/**
	 * Чтение событий за последний час с ревизией больше заданной
	 * @param fromRevision Стартовый номер ревизии, начиная с которого нужно читать новые события
	 * @return список событий
	 */
	@Op(dontSendEntityUpdates = true)
	@UsesDB(requiresSync = false)
	public static List<UserEvent> getEventsByRevision(@Arg("fromRevision") int fromRevision) {
		// Two conditions apply together: revision strictly above fromRevision and date within the
		// last hour of the server clock. For example, with fromRevision 100, an event at revision
		// 101 dated two hours ago is not returned.
		TypedCriteria<UserEvent> events = TypedCriteria.forClass(UserEvent.class)
				.add(UserEvent.REVISION_PROPERTY.greaterThan(fromRevision))
				.add(UserEvent.DATE.greaterThan(DateUtils.toDate(LocalDateTime.now().minusHours(1))));
		return events.list();
	}
	
	/**
	 * Найти событие закрытия сессии
	 */
	@Op
	@UsesDB
	@VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
	@Nullable
	public static CloseSessionEvent getCloseEventBySessionId(@Arg("session") Guid sessionId) {
		// Returns null when the session has no close event, as the Nullable annotation marks.
		Criterion criterion = CloseSessionEvent.SESSION_ID.isEqualTo(sessionId);
		return TypedCriteria.forClass(CloseSessionEvent.class).add(criterion).uniqueResult();
	}
	
	/**
	 * События закрытия сессий за бизнес-дни периода с отбором по подразделениям и группам
	 */
	@Op
	@UsesDB
	public static List<CloseSessionEvent> getCloseSessionEvents(@Arg("fromDate") Date fromDate, @Arg("toDate") Date toDate, @Arg("groups") @Nullable Collection<Group> groups, @Arg("departments") @Nullable Collection<DepartmentEntity> departments) {
		// Both dates are cut down to calendar days and turned into business-day criteria by
		// DateUtils, so their time-of-day parts play no role.
		LocalDate fromDay = DateUtils.toLocalDate(fromDate);
		LocalDate toDay = DateUtils.toLocalDate(toDate);

		// Runs the query once per pair of department and group parts; the lambda reads an event's
		// group through its session and gives null when the session is missing.
		final Collection<CloseSessionEvent> result = PropertyUtil.split2(
				departments, groups, (CloseSessionEvent cse) -> (cse.getSession() == null) ? null : cse.getSession().getGroup(),
				(ds, gs) -> {
					TypedCriteria<CloseSessionEvent> criteria = TypedCriteria.forClass(CloseSessionEvent.class);
					criteria.add(CloseSessionEvent.DATE.satisfies(DateUtils.getBizDaysCriteria(fromDay, toDay)));
					criteria.add(CloseSessionEvent.DEPARTMENT.isIn(ds));
					criteria.add(CloseSessionEvent.GROUP.isIn(gs));
					return criteria.list();
				}
		);
		// Copies the merged Collection into a List, because the operation declares a List result.
		return new ArrayList<>(result);
	}
	
	/**
	 * Получить отчет закрытия сессии
	 */
	@Op
	@UsesDB
	@Nullable
	public static SessionFullReport getSessionFullReport(@Arg("sessionId") Guid sessionId) {
		return TypedCriteria.forClass(SessionFullReport.class).add(SessionFullReport.SESSION_ID.isEqualTo(sessionId)).uniqueResult();
	}

	/**
	 * Получение списка оплат, привязанных к заказу, для заданной сессии
	 * @param sessionIds список сессий
	 * @return список событий оплат
	 */
	@Op
	@UsesDB(lazyResult = true)
	public static Iterator<OrderPaymentEvent> getOrderPaymentEvents(@Arg("sessionIds") List<Guid> sessionIds) {
		// Each part of the session ids uses the shared not-deleted criteria, ordered by id
		// ascending, and the lazy parts are chained into one iterator.
		return PropertyUtil.lazySplit1(sessionIds, sp -> notDeletedOrdersCriteria(sp)
				.addOrder(OrderPaymentEvent.ID, true)
				.lazyList()
		);
	}

	/**
	 * Критерий неудалённых оплат заказов, по которым есть продажи в заданных сессиях
	 */
	public static TypedCriteria<OrderPaymentEvent> notDeletedOrdersCriteria(@NotNull PropertyValues<? extends Guid> sessionIdsPart) {
		// Payments are linked to sessions only through item sales: the subquery collects the order
		// ids of sales in the given sessions, so a payment is returned when its order has at least
		// one sale there. The method is public so that callers can add their own criteria and
		// ordering, as getOrderPaymentEvents does.
		DetachedCriteria itemSaleEventsCriteria = DetachedCriteria.forClass(ItemSaleEvent.class)
				.add(ItemSaleEvent.SESSION_ID.isIn(sessionIdsPart))
				.setProjection(ItemSaleEvent.ORDER_ID.value());

		return TypedCriteria.forClass(OrderPaymentEvent.class)
				.add(OrderPaymentEvent.CRITERION_NOT_DELETED)
				.add(Subqueries.propertyIn(OrderPaymentEvent.ORDER_ID.getName(), itemSaleEventsCriteria));
	}
	
	/**
	 * Получение платёжных транзакций заказов (без чаевых) для заданных сессий
	 * @param sessionIds список сессий
	 * @return транзакции, сгруппированные по ID заказа
	 */
	@Op
	@UsesDB
	public static Map<Guid, Collection<OrderPaymentTransaction>> getOrderPaymentTransactions(@Arg("sessionIds") Collection<Guid> sessionIds) {
		// Loads every OrderPaymentTransaction of the sessions in one DAO call; grouping and
		// filtering happen in memory below.
		final Collection<OrderPaymentTransaction> transactionsList = 
				RestoServiceLocator.<TransactionsDao>get(TransactionsDao.class).getBySessionIds(OrderPaymentTransaction.class, sessionIds);
		
		// HashMultimap keeps each order id with a set of transactions, so equal transactions under
		// one order collapse into one entry and the returned asMap view has no defined order.
		final Multimap<Guid, OrderPaymentTransaction> transactions = HashMultimap.create();
		for (OrderPaymentTransaction tr : transactionsList) {
			// Tips are excluded both by subclass and by type, so a tips transaction is dropped
			// whichever way it is marked.
			if (tr instanceof TipsPaymentTransaction || tr.getType() == TransactionType.TIPS) {
				continue;
			}
			transactions.put(tr.getOrderId(), tr);
		}
		return transactions.asMap();
	}

	/**
	 * Метод, возвращающий маппинг
	 *  ID заказа -> List(<PaymentEvent, TransactionEvent>),
	 *  а также внесения/изъятия, события закрытия сессий и счета-фактуры заказов
	 * @param sessionIds список ID сессий
	 * @return события оплат, транзакции, внесения/изъятия и события закрытия сессий
	 */
	@Op
	@UsesDB(lazyResult = true, requiresSync = false)
	public static OrderAndSessionDto getOrderPaymentAndTransactionsAndPayInOutEvents(@Arg("sessionIds") List<Guid> sessionIds) {
		// LinkedHashMap keeps the order ids in the sequence of their first payment, with the
		// pay-in/out entry added after them.
		Map<Guid, Collection<RestoEvent>> result = new LinkedHashMap<>();
		
		// The lazy payment iterator is drained into a list because the payments are walked twice,
		// once for grouping and once for the invoice lookup.
		List<OrderPaymentEvent> orders = Lists.newArrayList(getOrderPaymentEvents(sessionIds));
		for (OrderPaymentEvent order : orders) {
			if (!result.containsKey(order.getOrderId())) {
				result.put(order.getOrderId(), Lists.<RestoEvent>newArrayList(order));
			} else {
				result.get(order.getOrderId()).add(order);
			}
		}
		
		// Only distinct non-null invoice ids are loaded, in parts; an order whose invoice id finds
		// no row gets no entry in the invoice map.
		Set<Guid> invoiceIds = orders.stream().map(OrderPaymentEvent::getVatInvoiceId).filter(Objects::nonNull).collect(Collectors.toSet());
		Map<Guid, VatInvoice> invoicesMapById = Maps.newHashMap();
		
		Collection<VatInvoice> vatInvoicesList = 
				PropertyUtil.split1(invoiceIds, invoiceIdsPart -> TypedCriteria.forClass(VatInvoice.class)
				        .add(VatInvoice.ID.isIn(invoiceIdsPart))
				        .list());
		
		for (VatInvoice invoice : vatInvoicesList) {
			invoicesMapById.put(invoice.getId(), invoice);
		}
		
		Map<Guid, OrderVatInvoiceCustomerDto> invoicesMapByOrderId = Maps.newHashMap();
		for (OrderPaymentEvent order : orders) {
			if (order.getVatInvoiceId() != null && invoicesMapById.containsKey(order.getVatInvoiceId())) {
				// When several payments of one order carry invoices, the payment processed last
				// decides the entry for that order.
				invoicesMapByOrderId.put(order.getOrderId(), new OrderVatInvoiceCustomerDto(invoicesMapById.get(order.getVatInvoiceId())));
			}
		}
		
		// Pay-in/out events are stored in the same map under the fixed key Guid.named("PayInOut"),
		// so readers of the map must treat that key apart from the order ids.
		List<PayInOutEvent> payInOutEvents = PropertyUtil.split1(sessionIds,
				sessionIdsPart -> TypedCriteria.forClass(PayInOutEvent.class)
				        .add(PayInOutEvent.SESSION_ID.isIn(sessionIdsPart)).list());

		@SuppressWarnings("unchecked")
		List<RestoEvent> payInOuts = (List<RestoEvent>) (List<?>) payInOutEvents;
		result.put(Guid.named("PayInOut"), payInOuts);
		
		// Transactions are appended only to orders that already have payment events here;
		// transactions of any other order are dropped. The appended lists are the mutable ones
		// created during grouping.
		Map<Guid, Collection<OrderPaymentTransaction>> transactions = getOrderPaymentTransactions(sessionIds);
		for (Map.Entry<Guid, Collection<OrderPaymentTransaction>> opt : transactions.entrySet()) {
			if (result.containsKey(opt.getKey())) {
				result.get(opt.getKey()).addAll(new ArrayList<RestoEvent>(opt.getValue()));
			}
		}
		
		// Close events are read for the same session ids as the payments and pay-in/outs.
		final Collection<CloseSessionEvent> closeEvents = 
				RestoServiceLocator.<CloseSessionEventsDao>get(CloseSessionEventsDao.class).getBySessionIds(sessionIds);
		
		return new OrderAndSessionDto(result, closeEvents, invoicesMapByOrderId);
	}

	/**
	 * Получение списка продаж, привязанных к заказу
	 * @param orderIds список заказов
	 * @return список позиций заказа
	 */
	@Op
	@UsesDB(lazyResult = true)
	public static Iterator<ItemSaleEvent> getItemSaleEvents(@Arg("orderIds") List<Guid> orderIds) {
		// Same query as the extended variant with the flag false, so only sales passing
		// CRITERION_NOT_DELETED_OR_DELETED_WITH_WRITEOFF are returned.
		return getItemSaleEventsExtended(orderIds, false);
	}

	/**
	 * Получение списка продаж, привязанных к заказу
	 * @param orderIds список заказов
	 * @param ignoreDeletionStatusForStornedDishes true — дополнительно возвращать удалённые позиции
	 *                                             отменённых (сторнированных) заказов
	 * @return список позиций заказа
	 */
	@Op
	@UsesDB(lazyResult = true)
	public static Iterator<ItemSaleEvent> getItemSaleEventsExtended(@Arg("orderIds") List<Guid> orderIds, @Arg("ignoreDeletionStatusForStornedDishes") boolean ignoreDeletionStatusForStornedDishes) {
		// For each part of the order ids the deletion filter is built separately; with the flag
		// set, it is widened by an OR to every sale whose order, within the same part, has a
		// payment event with STORNED true.
		return PropertyUtil.lazySplit1(orderIds, orderPart -> {
			Criterion dishDeletionStatusCriterion = ItemSaleEvent.CRITERION_NOT_DELETED_OR_DELETED_WITH_WRITEOFF;

			if (ignoreDeletionStatusForStornedDishes) {
				// удалённые позиции выводим в случае, когда счёт отменён, для этого смотрим на статус счёта
				DetachedCriteria stornedOrderIdsCriteria = DetachedCriteria.forClass(OrderPaymentEvent.class)
						.add(OrderPaymentEvent.STORNED.isEqualTo(Boolean.TRUE))
						.add(OrderPaymentEvent.ORDER_ID.isIn(orderPart))
						.setProjection(OrderPaymentEvent.ORDER_ID.value());

				dishDeletionStatusCriterion = Restrictions.disjunction()
						.add(ItemSaleEvent.CRITERION_NOT_DELETED_OR_DELETED_WITH_WRITEOFF)
						.add(Subqueries.propertyIn(ItemSaleEvent.ORDER_ID.getName(), stornedOrderIdsCriteria));
			}
            // Sales are ordered by id ascending and each part stays lazy until the caller reads
            // it.
            return TypedCriteria.forClass(ItemSaleEvent.class)
                    .add(ItemSaleEvent.ORDER_ID.isIn(orderPart))
                    .add(dishDeletionStatusCriterion)
                    .addOrder(ItemSaleEvent.ID, true)
                    .lazyList();
        });
	}

	/**
	 * Чтение информации для построения отчёта по блюдам, пришедшим с банкетами и доставками
	 * @param orderIds Список идентификаторов заказов
	 */
	@Op
	@UsesDB
	public static BanquetDeliveryDishesReportInfo getBanquetDeliveryDishesReportInfo(
            @Arg("orderIds") List<Guid> orderIds) {
		// Reserves and deliveries are loaded in parts of the order ids, while the sales come from
		// ItemSaleEventsDao for all ids in one call.
		Collection<Reserve> reserves = PropertyUtil.split1(orderIds, listPart -> TypedCriteria.forClass(Reserve.class)
                .add(Reserve.ORDER_ID.isIn(listPart))
                .list());
        Collection<Delivery> deliveries = PropertyUtil.split1(orderIds, listPart -> TypedCriteria.forClass(Delivery.class)
                .add(Delivery.ORDER_ID.isIn(listPart))
                .list());
        Collection<ItemSaleEvent> itemSaleEvents = RestoServiceLocator.<ItemSaleEventsDao>get(ItemSaleEventsDao.class).getByOrderIds(orderIds);

        Collection<ReserveDto> banquetDtos = ReservesService.convertToDto(reserves);
        Collection<DeliveryDto> deliveryDtos = DeliveryService.convertToDto(deliveries);

        BanquetDeliveryDishesReportInfo result = new BanquetDeliveryDishesReportInfo();

        // Each sale is matched by order id first against the deliveries and only then against the
        // banquets, so an order present in both counts as a delivery. Both searches are linear
        // scans, so the cost grows with sales times (deliveries plus banquets).
        for (ItemSaleEvent itemSaleEvent: itemSaleEvents) {
            boolean wasMatched = false;
            for (DeliveryDto deliveryDto: deliveryDtos) {
                if (deliveryDto.getDelivery().getOrderId().equals(itemSaleEvent.getOrderId())) {
                    result.addDeliveryItemSaleEvents(deliveryDto, itemSaleEvent);
                    wasMatched = true;
                    break;
                }
            }

            if (!wasMatched) {
                for (ReserveDto banquetDto: banquetDtos) {
                    if (banquetDto.getReserve().getOrderId().equals(itemSaleEvent.getOrderId())) {
                        result.addBanquetItemSaleEvents(banquetDto, itemSaleEvent);
                        wasMatched = true;
                        break;
                    }
                }

                // A sale whose order is neither a delivery nor a banquet fails the whole report
                // with a RestoException instead of being skipped.
                if (!wasMatched) {
                    throw RestoException.format("No banquet or delivery was matched for ItemSaleEvent with orderId = %s", itemSaleEvent.getOrderId());
                }
            }
        }

        return result;
    }
	
	/**
	 * Все события продаж, оплаты, транзакции и закрытия сессий по заказам
	 */
	@Op
	@UsesDB
	public static OrderAndSessionDto getOrderEvents(@Arg("orderIds") List<Guid> orderIds) {
		// Sales, transactions and payment events of each order are collected under its id in one
		// set-based multimap, which drops duplicate pairs.
		final Multimap<Guid, RestoEvent> transactionData = HashMultimap.create(); 
		final Collection<ItemSaleEvent> saleEvents =
				RestoServiceLocator.<ItemSaleEventsDao>get(ItemSaleEventsDao.class).getByOrderIds(orderIds);
		final Set<Guid> sessionIds = Sets.newHashSet();

		for (ItemSaleEvent saleEvent : saleEvents) {
			transactionData.put(saleEvent.getOrderId(), saleEvent);
			// Session ids are taken from the sales only, so close events are found just for
			// sessions in which these orders had sales.
			sessionIds.add(saleEvent.getSessionId());
		}

		// Unlike getOrderPaymentTransactions, no tips filtering is applied to these transactions.
		final Collection<? extends OrderPaymentTransaction> orderPaymentTransactions =
				RestoServiceLocator.<TransactionsDao>get(TransactionsDao.class).getByOrderIds(orderIds);
		for (OrderPaymentTransaction transaction : orderPaymentTransactions) {
			transactionData.put(transaction.getOrderId(), transaction);
		}
		
		final Collection<OrderPaymentEvent> orderPaymentEvents = 
				RestoServiceLocator.<OrderPaymentEventsDao>get(OrderPaymentEventsDao.class).getByOrderIds(orderIds);
		for (OrderPaymentEvent orderPaymentEvent : orderPaymentEvents) {
			transactionData.put(orderPaymentEvent.getOrderId(), orderPaymentEvent);
		}
		
		final Collection<CloseSessionEvent> closeSessionEvents =
				RestoServiceLocator.<CloseSessionEventsDao>get(CloseSessionEventsDao.class).getBySessionIds(sessionIds);
		
		// Passes an empty invoice map, since this path never loads invoices.
		return new OrderAndSessionDto(transactionData.asMap(), closeSessionEvents, Maps.<Guid, OrderVatInvoiceCustomerDto>newHashMap());
	}

	/**
	 * Получение списка продаж, привязанных к сессии
	 * @param sessionIds список сессий
	 * @return список позиций заказа
	 */
	@Op
	@UsesDB(lazyResult = true)
	public static Iterator<ItemSaleEvent> getItemSaleEventsBySessions(@Arg("sessionIds") List<Guid> sessionIds) {
		// Same query as the extended variant with the flag false.
		return getItemSaleEventsBySessionsExtended(sessionIds, false);
	}

	/**
	 * Получение списка продаж, привязанных к сессии
	 * @param sessionIds список сессий
	 * @param ignoreDeletionStatusForStornedDishes true — дополнительно возвращать удалённые позиции
	 *                                             отменённых (сторнированных) заказов
	 * @return список позиций заказа
	 */
	@Op
	@UsesDB(lazyResult = true)
	public static Iterator<ItemSaleEvent> getItemSaleEventsBySessionsExtended(@Arg("sessionIds") List<Guid> sessionIds, @Arg("ignoreDeletionStatusForStornedDishes") boolean ignoreDeletionStatusForStornedDishes) {
		// Works like the order-based variant, except that the storned-payment subquery matches
		// payments by session id within the current part, not by order id.
		return PropertyUtil.lazySplit1(sessionIds, sessionPart -> {
            Criterion dishDeletionStatusCriterion = ItemSaleEvent.CRITERION_NOT_DELETED_OR_DELETED_WITH_WRITEOFF;

            if (ignoreDeletionStatusForStornedDishes) {
                // удалённые позиции выводим в случае, когда счёт отменён, для этого смотрим на статус счёта
                DetachedCriteria stornedOrderIdsCriteria = DetachedCriteria.forClass(OrderPaymentEvent.class)
                        .add(OrderPaymentEvent.STORNED.isEqualTo(Boolean.TRUE))
                        .add(OrderPaymentEvent.SESSION_ID.isIn(sessionPart))
                        .setProjection(OrderPaymentEvent.ORDER_ID.value());

                dishDeletionStatusCriterion = Restrictions.disjunction()
                        .add(ItemSaleEvent.CRITERION_NOT_DELETED_OR_DELETED_WITH_WRITEOFF)
                        .add(Subqueries.propertyIn(ItemSaleEvent.ORDER_ID.getName(), stornedOrderIdsCriteria));
            }
            return TypedCriteria.forClass(ItemSaleEvent.class).add(ItemSaleEvent.SESSION_ID.isIn(sessionPart))
                    .add(dishDeletionStatusCriterion)
                    .addOrder(ItemSaleEvent.ID, true)
                    .lazyList();
        });
	}

	/**
	 * Удаленная логика для коннектора с 1С. Создает событие выгрузки сессии
	 * @param path путь к выгруженной сессии
	 */
	@Op
	public static void createExportedTo1CEvent(@Arg("path") String path) {
		// Only forwards the path to BackEvents; nothing else is read or stored here.
		BackEvents.fireExportedTo1C(path);
	}

	/**
	 * Удаленная логика для коннектора с КУТЗУП. Создает событие выгрузки
	 * @param success true, если выгрузка удалась, false в ином случае
	 * @param comment комментарий к событию
	 */
	@Op
	public static void createExportedToKUTZUPEvent(@Arg("success") Boolean success, @Arg("comment") String comment){
		// Forwards the flag and comment under the fixed event name "exportedToKUTZUP", with null
		// as the last argument.
		BackEvents.fireImportEvent("exportedToKUTZUP", success, comment, null);
	}

	/**
	 * Удаленная логика для коннектора со сторонним складом. Создает событие выгрузки сессии.
	 * @param exportPath путь к выгрузке сессий
	 */
	@Op
	public static void createExportedToStoreHouseEvent(@Arg("exportPath") String exportPath){
		BackEvents.fireExportedToStoreHouse(exportPath);
	}

	/**
	 * Сохранение пользовательских фильтров для журнала событий
	 * @param presetsList список фильтров
	 */
	@Op
	public static void updateEventsJournalPresets(@Arg("presetsList") List<ByValue<EventsJournalPreset>> presetsList) {
		// Each incoming preset is saved or updated, stamped with the current operation info and
		// given the deleted flag from the incoming value. A deleted preset loses its system flag,
		// so it never counts as the system one, and the last system preset in the list is
		// remembered.
		EventsJournalPreset systemPreset = null;
		for(final ByValue<EventsJournalPreset> preset : presetsList) {
			EventsJournalPreset entity = EntityUtil.saveOrUpdateEntity(preset);
			entity.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
			entity.setDeleted(preset.value().isDeleted());

			if(entity.isDeleted() && entity.isSystem()){
				entity.setSystem(false);
			}
			if (entity.isSystem()){
				systemPreset = entity;
			}
		}

		boolean haveSystemPreset = systemPreset != null;
		// Second pass over the stored not-deleted presets: when the list named a system preset,
		// setSystem(false) is called on every other preset marked system, and any preset still
		// marked system counts as present.
		for (EventsJournalPreset pr : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(EventsJournalPreset.class)){
			if(systemPreset != null && !pr.equals(systemPreset) && pr.isSystem()){
				pr.setSystem(false);
			}
			if (pr.isSystem()){
				haveSystemPreset = true;
			}
		}

		// With no system preset found in either pass, the call fails with
		// Events_default_filter_not_found.
		if(!haveSystemPreset){
			throw DisplayableException.error(RestoServerErrors.Events_default_filter_not_found);
		}
	}
	
	/**
	 * Сохраняет список платежных транзакций
	 * @param paymentTransactions список транзакций для сохранения.
	 *                           Транзакция может быть одна.
	 */
	@Op
	public static void updateOrderPaymentTransactions(@Arg("paymentTransactions") Collection<OrderPaymentTransaction> paymentTransactions) {
		OperationInfo operationInfo = TerminalSessionImpl.getOperationInfo();
		// The permission check comes before the loop, so a missing user or a user without
		// CAN_EDIT_CASH_BOOK stops the call before any transaction is touched.
		if (operationInfo.getUser() == null || !operationInfo.getUser().hasPermission(Permission.CAN_EDIT_CASH_BOOK)) {
			// Нет прав на редактирование кассовой книги.
			throw DisplayableException.error(RestoServerErrors.Sales_PaymentTransaction_modification_denied);
		}
		// Transactions are handled one by one; a missing id or a rejected change throws partway
		// through, after the earlier items in the collection have already been modified.
		for (OrderPaymentTransaction paymentTransaction : paymentTransactions) {
			// Получить сущность платежа.
			OrderPaymentTransaction originalPayment =
					RestoServiceLocator.get(EntityManager.class).get(OrderPaymentTransaction.class, paymentTransaction.getId());

			if (originalPayment == null) {
				throw RestoException.format("OrderPaymentTransaction with given id was not found: %s", paymentTransaction.getId());
			}
			/// Проверить, что тип оплаты меняется только между банковскими картами и сумма не меняется.
			validatePaymentTransactionModification(originalPayment, paymentTransaction);
			/// Изменить тип оплаты.
			originalPayment.updating();
			// Only the payment type, currency rate info, modification info and comment are taken
			// from the incoming object; the sum must be equal already, and all other incoming
			// fields are ignored.
			originalPayment.setPaymentType(paymentTransaction.getPaymentType());
			originalPayment.setCurrencyRateInfo(paymentTransaction.getCurrencyRateInfo());
			originalPayment.setModifiedInfo(operationInfo);
			originalPayment.update();
			originalPayment.setComment(paymentTransaction.getComment());
			// Зафайрить событие редактирования данных о транзакции
			BackEvents.fireAccountingTransactionEdited(paymentTransaction, false);
		}
	}

	@Op
	public static void fireGetConnectionCode(@Arg("device") AgentDevice device) {
		BackEvents.fireGetConnectionCode(device);
	}

	/**
	 * Both the old and the new payment type must belong to PaymentGroup.CARD, so a change from one
	 * card to another passes, while cash to card or card to cash is rejected. After that, any
	 * difference in sum is rejected as well.
	 */
	private static void validatePaymentTransactionModification(@NotNull OrderPaymentTransaction before, @NotNull OrderPaymentTransaction after) {
		if (PaymentGroup.CARD == before.getPaymentType().getPaymentGroup()
				&& PaymentGroup.CARD == after.getPaymentType().getPaymentGroup()) {
			// Перевод между картами разрешен.
		} else {
			throw DisplayableException.error(RestoServerErrors.Sales_PaymentTransaction_modification_only_between_bank_cards_allowed);
		}
		// Запретить менять сумму.
		if (!DecimalUtils.areEqual(before.getSum(), after.getSum())) {
			throw DisplayableException.error(RestoServerErrors.Sales_PaymentTransaction_sum_modification_denied);
		}
	}
}
