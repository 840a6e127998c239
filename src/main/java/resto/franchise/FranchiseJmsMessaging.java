/*
 * Pushes replication data from this server to franchise connection groups as serialized text
 * messages on per-connection JMS queues. After each entity flush, FranchiseFlushTaskListener sends
 * the changed entities, filtered by class and department and extended with the dictionaries they
 * reference, to every inner connection group. It then routes outgoing production orders and
 * invoices to the inner group that owns the document's store, tagged with the outer group that
 * represents the supplier. All sends go through the serializeAndSend overloads into sendMessage.
 * exportSalesForPeriod re-sends stored sales day by day on demand.
 */
package resto.franchise;

import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jms.Session;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.AbstractProductDocumentItem;
import resto.back.store.OutgoingInvoice;
import resto.back.store.Product;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ProductGroup;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.Departmentable;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.chain.production.ProductionOrderBlank;
import resto.chain.production.ProductionOrderDocument;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesFlushTask;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.FlushTaskListener;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.hibernate.HibernateSession;
import resto.devices.CashRegister;
import resto.event.RestoEvent;
import resto.franchise.dto.CounteragentConnectionGroupDto;
import resto.franchise.dto.DocFlowMessageDto;
import resto.franchise.dto.DocumentDto;
import resto.franchise.dto.ErrorMessageDto;
import resto.franchise.dto.OutgoingInvoiceDto;
import resto.franchise.dto.PingMessageDto;
import resto.franchise.dto.ProductionOrderDocumentDto;
import resto.franchise.dto.ReplicationEntityDto;
import resto.franchise.dto.ReplicationWrapperDto;
import resto.franchise.dto.UpdateWrapperDto;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;
import resto.web.JspHelper;

public class FranchiseJmsMessaging
{
	private static final RestoLogger LOG = RestoLogger.getLogger();
	/**
	 * Queue names are built with String.format and the connection id, e.g. id abc gives
	 * "replication.rms.abc".
	 */
	public static final String REPLICATION_FROM_FRANCHISE_QUEUE_FORMAT = "replication.rms.%s"; // ConnectionId
	public static final String REPLICATION_TO_FRANCHISE_QUEUE_FORMAT = "replication.franchise.%s"; // ConnectionId

	/**
	 * Runs after an entity flush and fans the cloned entities out to franchise connections in two
	 * steps: plain updates first, then document flow.
	 */
	private static class FranchiseFlushTaskListener implements FlushTaskListener
	{
		@Override
		public void entityFlushTaskDone(EntitiesFlushTask task)
		{
			// Шлем нормализованные данные.
			Map<Guid, ? extends Entity> entitiesCloned = task.getEntitiesCloned();
			// An empty flush sends nothing at all, including no document flow.
			if (!entitiesCloned.isEmpty()) {
				EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
				List<ConnectionGroup> connectionGroups = entityManager.getAllNotDeletedCopy(ConnectionGroup.class);

				// Only inner (non-outer) groups get plain entity updates; outer groups are reached
				// only through document-flow messages.
				connectionGroups.stream().filter(connectionGroup -> !connectionGroup.isOuter())
						.forEach(connectionGroup -> {
							Set<DepartmentEntity> departments = connectionGroup.getDepartments();
							// The result is a LinkedHashSet, so the dictionaries can be added to
							// it below without creating duplicates.
							Set<Entity> entitiesToSend = filterEntities(entitiesCloned.values(), departments);
							// Добавляем справочники, на которые ссылаются отправляемые сущности.
							Set<Entity> dictionaries = new HashSet<>();
							entitiesToSend.forEach(
									entity -> collectDictionariesBy(dictionaries, entity));
							// Dictionaries are added after filterEntities has run, so they bypass
							// the UPDATE_CLASSES and department filters.
							entitiesToSend.addAll(dictionaries);
							if (!entitiesToSend.isEmpty()) {
								serializeAndSend(connectionGroup, entitiesToSend);
							}
						});

				// Второй шаг - рассылка исходящих документов.
				processOutgoingDocFlow(entitiesCloned);
			}
		}

		/**
		 * Any two instances compare equal because both sides have the same class name. A
		 * collection that dedupes by equals therefore keeps at most one of these listeners.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			FranchiseFlushTaskListener that = (FranchiseFlushTaskListener) o;
			return Objects.equals(getClass().getName(), that.getClass().getName());
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(getClass().getName());
		}

	}

	/**
	 * Sends one text message to the queue built from queueName and connectionId. Any failure,
	 * including a JMS send error, is logged and rethrown as RuntimeException, so a flush listener
	 * that calls this fails too.
	 */
	public static void sendMessage(@NotNull Guid connectionId, @NotNull String message,
			@NotNull String queueName)
	{
		try {
			FranchiseReplicationManager franchiseReplicationManager = RestoServiceLocator
					.get(FranchiseReplicationManager.class);
			JmsTemplate eventQueueJmsTemplate = franchiseReplicationManager
					.getEventQueueJmsTemplate();
			// A null template means replication is disabled: the message is only logged, up to
			// 10240 chars, and the call returns normally.
			if (eventQueueJmsTemplate == null) {
				LOG.warn
						.format("NOT sending message to franchise (replication disabled):%n%s",
								StringUtils.abbreviate(message, 1024 * 10));
			} else {
				// With trace enabled, the debug line reports 0 chars and omits the body, because
				// the trace line below prints it in full. Otherwise abbreviate with width 10243
				// keeps the first 10240 chars plus "...".
				LOG.d(log -> log
						.format("Sending message to franchise (first %d of %d chars shown, see trace log)%s",
								LOG.isTraceEnabled() ? 0 : Math.min(1024 * 10, message.length()),
								message.length(),
								LOG.isTraceEnabled() ? ""
										: String.format("%n%s",
												StringUtils.abbreviate(message, 1024 * 10 + 3))));
				LOG.trace.format("Sending message to franchise (full xml):%n%s", message);

				// queueName must hold exactly one %s for the connection id.
				eventQueueJmsTemplate.send(String.format(queueName, connectionId.toString()),
						new MessageCreator()
						{
							@Override
							public javax.jms.Message createMessage(Session session)
									throws javax.jms.JMSException
							{
								return session.createTextMessage(message);
							}
						});
			}
		} catch (Exception e) {
			LOG.error.format(e, "Error sending update to franchise");
			throw new RuntimeException(e);
		}
	}

	/**
	 * Document-flow and replication wrappers refresh their feature set before serialization. The
	 * ping, update and error overloads do not.
	 */
	public static void serializeAndSend(@NotNull Guid fromConnectionId,
			@NotNull DocFlowMessageDto docFlowMessageDto)
	{
		docFlowMessageDto.refreshFeatureSet();
		sendMessage(fromConnectionId,
				RestoServiceLocator.get(FranchiseSerializer.class).serialize(docFlowMessageDto),
				REPLICATION_TO_FRANCHISE_QUEUE_FORMAT);
	}

	public static void serializeAndSend(@NotNull Guid fromConnectionId,
			@NotNull PingMessageDto pingMessageDto)
	{
		sendMessage(fromConnectionId,
				RestoServiceLocator.get(FranchiseSerializer.class).serialize(pingMessageDto),
				REPLICATION_TO_FRANCHISE_QUEUE_FORMAT);
	}

	public static void serializeAndSend(@NotNull ConnectionGroup connectionGroup,
			Collection<Entity> entities)
	{
		// Entities are wrapped as they are passed in, with no filtering here. Callers such as the
		// flush listener and the sales export decide what goes in.
		UpdateWrapperDto updateWrapperDto = new UpdateWrapperDto(entities);

		String message = RestoServiceLocator.get(FranchiseSerializer.class)
				.serialize(updateWrapperDto);
		FranchiseJmsMessaging.sendMessage(connectionGroup.getConnectionId(), message,
				REPLICATION_TO_FRANCHISE_QUEUE_FORMAT);
	}

	public static void serializeAndSend(@NotNull ConnectionGroup connectionGroup,
			ReplicationWrapperDto replicationWrapperDto)
	{
		replicationWrapperDto.refreshFeatureSet();
		String message = RestoServiceLocator.get(FranchiseSerializer.class)
				.serialize(replicationWrapperDto);
		FranchiseJmsMessaging.sendMessage(connectionGroup.getConnectionId(), message,
				REPLICATION_TO_FRANCHISE_QUEUE_FORMAT);
	}

	public static void serializeAndSend(@NotNull ConnectionGroup connectionGroup,
			ErrorMessageDto errorDto)
	{
		String message = RestoServiceLocator.get(FranchiseSerializer.class).serialize(errorDto);

		FranchiseJmsMessaging.sendMessage(connectionGroup.getConnectionId(), message,
				REPLICATION_TO_FRANCHISE_QUEUE_FORMAT);
	}


	/**
	 * Sends a full snapshot of every DICTIONARY_CLASSES type to one group. Each class's entities
	 * are sorted by ENTITY_CLASS_ID_COMPARATOR so the order is stable, and the classes are
	 * concatenated in list order.
	 */
	@SuppressWarnings("unchecked")
	public static void serializeAndSendDictionaries(@NotNull ConnectionGroup connectionGroup)
	{
		EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
		Collection<Entity> dictionaryEntities = new ArrayList<>();
		for (Class<? extends PersistedEntity> cls : FranchiseSerializer.DICTIONARY_CLASSES) {
			List<Entity> classEntities = new ArrayList<>(entityManager.getAll(cls));
			classEntities.sort(Entity.ENTITY_CLASS_ID_COMPARATOR);
			dictionaryEntities.addAll(classEntities);
		}
		// filterEntities keeps only UPDATE_CLASSES members, so a dictionary class must also be
		// listed there to be sent. The message is sent even when nothing is left.
		serializeAndSend(connectionGroup,
				filterEntities(dictionaryEntities, connectionGroup.getDepartments()));
	}

	@NotNull
	public static FlushTaskListener createOnFlushListener()
	{
		// Each call returns a new instance, but all instances are equal by equals().
		return new FranchiseFlushTaskListener();
	}

	/**
	 * Builds the routing tables once per flush and runs document routing for production orders (no
	 * nomenclature) and outgoing invoices (with nomenclature).
	 */
	private static void processOutgoingDocFlow(Map<Guid, ? extends Entity> entities)
	{
		EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
		List<ConnectionGroup> connectionGroups = entityManager
				.getAllNotDeletedCopy(ConnectionGroup.class);

		// внутренние подключения (RMS) по подразделениям
		Map<DepartmentEntity, ConnectionGroup> innerConnectionGroupsByDept = connectionGroups
				.stream().filter(cg -> !cg.isOuter())
				.flatMap(cg -> cg.getDepartments().stream().map(dept -> new Pair<>(dept, cg)))
				.collect(Collectors.groupingBy(Pair::getFirst)).entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey,
						g -> g.getValue().iterator().next().getSecond()));

		List<ConnectionGroup> outerConnectionGroups = connectionGroups.stream()
				.filter(ConnectionGroup::isOuter).collect(Collectors.toList());

		processOutgoingDocuments(ProductionOrderDocument.class, entities,
				ProductionOrderDocument::isSupplierTo, ProductionOrderDocument::getSupplier,
				ProductionOrderDocument::getStoreFrom,
				d -> new ProductionOrderDocumentDto(d),
				outerConnectionGroups, innerConnectionGroupsByDept, false);
		// Invoices are routed only once their status is no longer NEW.
		processOutgoingDocuments(OutgoingInvoice.class, entities,
				doc -> doc.getStatus() != DocumentStatus.NEW, AbstractInvoiceDocument::getSupplier,
				AbstractInvoiceDocument::getDefaultStore,
				d -> new OutgoingInvoiceDto(d), outerConnectionGroups,
				innerConnectionGroupsByDept, true);
	}

	/**
	 * Selects documents of cls from the flushed entities, groups them by (outer, inner) connection
	 * pair and sends one DocFlowMessageDto per pair. supplierGetter finds the outer group and
	 * storeGetter the inner one.
	 */
	@SuppressWarnings("unchecked")
	private static <TDoc extends AbstractDocument<?>> void processOutgoingDocuments(
			Class<? extends TDoc> cls, Map<Guid, ? extends Entity> entities,
			@Nullable Predicate<TDoc> entitiesFilter,
			Function<TDoc, User> supplierGetter, // Проверка по внешнему CG
			Function<TDoc, Store> storeGetter, // Проверка по RMS CG
			Function<TDoc, DocumentDto> docToDto, Collection<ConnectionGroup> outerConnectionGroups,
			Map<DepartmentEntity, ConnectionGroup> innerConnectionGroupsByDept,
			boolean withNomenclatureEntities)
	{
		Stream<TDoc> documents = entities.values().stream().filter(cls::isInstance)
				.map(entity -> (TDoc) entity);
		if (entitiesFilter != null) {
			documents = documents.filter(entitiesFilter);
		}

		// A document qualifies only if its supplier represents a franchise connection group and
		// its store's department has an inner group. This is why storeGetter(doc).getDepartment()
		// below never sees a null store.
		documents = documents.filter(doc -> {
			User supplier = supplierGetter.apply(doc);
			Store store = storeGetter.apply(doc);
			return supplier != null && supplier.isRepresentsFranchiseConnectionGroup() && store != null
					&& innerConnectionGroupsByDept.keySet().contains(store.getDepartment());
		});
		// Documents with the same outer and inner groups share one message. For example, two
		// invoices to the same franchise supplier from stores of one department produce a single
		// send.
		Map<OuterAndInnerConnectionGroup, List<TDoc>> docsMap = documents.collect(Collectors.groupingBy(doc -> {
				// The outer group is the first whose representative suppliers contain this
				// supplier. It may be null if none match.
				ConnectionGroup outer = outerConnectionGroups.stream()
						.filter(cg -> cg.getRepresentativeSuppliers().contains(supplierGetter.apply(doc))).findFirst()
						.orElse(null);
				ConnectionGroup inner = innerConnectionGroupsByDept.get(storeGetter.apply(doc).getDepartment());
				return new OuterAndInnerConnectionGroup(outer, inner);
		}));

		// Если нужно дослать репликацию – добавляем в нее еще и связанные продукты.
		// Из полей продуктов дополнительно только контейнеры.
		Set<ProductReplicatableField> additionalProductFields = Sets
				.newHashSet(ProductReplicatableField.CONTAINERS);
		Set<ProductGroupReplicatableField> additionalProductGroupFields = Collections.emptySet();

		for (Map.Entry<OuterAndInnerConnectionGroup, List<TDoc>> entry : docsMap.entrySet()) {
			// A pair with no outer group is dropped, so those documents are never sent.
			if (entry.getKey().getOuter() == null) {
				continue; // нет внешнего подключения
			}

			ReplicationWrapperDto replicationWrapperDto = null;
			// For invoices, the products referenced by the document lines are sent along as
			// replication entities, limited to the CONTAINERS extra product field and no extra
			// group fields.
			if (withNomenclatureEntities) {
				// Достаем все продукты из строк документов.
				Set<Guid> productIds = entry.getValue().stream().flatMap(doc -> doc.getItems().stream())
						.filter(item -> item instanceof AbstractProductDocumentItem)
						.map(item -> ((ProductDocumentItem) item).getProduct())
						.filter(product -> product != null).map(Entity::getId).collect(Collectors.toSet());
				// Выкачиваем все нужные сущности.
				Collection<ReplicationEntityDto> collectedEntities = FranchiseExchangeService
						.collectEntities(productIds, additionalProductFields, additionalProductGroupFields);
				replicationWrapperDto = new ReplicationWrapperDto(collectedEntities);
				// The inner group is listed as a counteragent connection group inside the
				// replication payload.
				replicationWrapperDto.getCounteragentConnectionGroups()
						.add(new CounteragentConnectionGroupDto(entry.getKey().getInner()));
				// Устанавливаем внутренности задачи.
				final FranchiseReplicationTaskObject taskObject = new FranchiseReplicationTaskObject();
				taskObject.setStatus(FranchiseReplicationStatus.SENDING_TO_TARGET);
				taskObject.setProductFields(additionalProductFields);
				taskObject.setProductGroupFields(additionalProductGroupFields);
			}
			List<DocumentDto> dtos = entry.getValue().stream().map(docToDto)
					.collect(Collectors.toList());

			// The message carries the outer group's id as the addressee but goes onto the inner
			// group's queue.
			DocFlowMessageDto docFlowMessageDto = new DocFlowMessageDto(
					entry.getKey().getOuter().getConnectionId().toUUID(), dtos,
					replicationWrapperDto);
			serializeAndSend(entry.getKey().getInner().getConnectionId(),
					docFlowMessageDto);
		}
	}

	/**
	 * Re-sends stored OrderPaymentEvent and ItemSaleEvent records to each given group, one day at
	 * a time, and reports progress to the log and to the optional writer.
	 */
	public static void exportSalesForPeriod(@NotNull Collection<ConnectionGroup> connectionGroups,
			@Nullable Date dateFrom, @Nullable Date dateTo, @Nullable JspWriter writer)
	{
		// A null dateFrom starts at DateUtils.MIN_DATE and a null dateTo ends at today.
		LocalDate date = DateUtils.toLocalDate(dateFrom == null ? DateUtils.MIN_DATE : dateFrom);
		LocalDate localDateTo = dateTo == null ? LocalDate.now() : DateUtils.toLocalDate(dateTo);

		// AtomicReference gives the session lambda mutable counters; both are reset at the start
		// of each day.
		AtomicReference<Integer> orders = new AtomicReference<>();
		AtomicReference<Integer> items = new AtomicReference<>();

		JspHelper.logInfo(LOG, writer, String.format("Start exporting sales to iikoFranchise for period from %s to %s",
				DateUtils.DATE_FORMAT.format(DateUtils.toDate(date)),
				DateUtils.DATE_FORMAT.format(DateUtils.toDate(localDateTo))));
		// Each day runs over the half-open range [start, start+1). The end date itself is
		// excluded: from the 1st to the 3rd exports the 1st and the 2nd only.
		while (date.isBefore(localDateTo)) {
			LocalDate start = LocalDate.from(date);
			LocalDate end = start.plusDays(1);
			date = LocalDate.from(end);
			List<Entity> sales = new ArrayList<>();
			orders.set(0);
			items.set(0);
			// Both queries use the same day window, so a day's payments and item sales end up in
			// one message per group.
			HibernateSession.exec(() -> {
				List<OrderPaymentEvent> ope = HibernateSession.get()
						.createCriteria(OrderPaymentEvent.class)
						.add(RestoEvent.DATE.greaterOrEquals(DateUtils.toDate(start)))
						.add(RestoEvent.DATE.lessThan(DateUtils.toDate(end))).list();

				List<ItemSaleEvent> ise = HibernateSession.get().createCriteria(ItemSaleEvent.class)
						.add(RestoEvent.DATE.greaterOrEquals(DateUtils.toDate(start)))
						.add(RestoEvent.DATE.lessThan(DateUtils.toDate(end))).list();
				sales.addAll(ope);
				sales.addAll(ise);
				orders.set(orders.get() + ope.size());
				items.set(items.get() + ise.size());
			});

			// A day with no sales is only logged, and no message is sent for it.
			if (sales.isEmpty()) {
				JspHelper.logInfo(LOG, writer,
						String.format("%s: There are no sales on date", DateUtils.DATE_FORMAT.format(DateUtils.toDate(start))));
				continue;
			}

			// Sales go to every given group unfiltered, with no department check and no dictionary
			// collection.
			connectionGroups
					.forEach((ConnectionGroup connectionGroup) -> serializeAndSend(connectionGroup, sales));

			JspHelper.logInfo(LOG, writer,
					String.format("%s: Exported OrderPaymentEvent: %d, ItemSaleEvent: %d", DateUtils.DATE_FORMAT.format(DateUtils.toDate(start)), orders.get(), items.get()));
		}

	}

	/**
	 * Возвращает сущности подходящих классов (UPDATE_CLASSES) для заданных
	 * подразделений. Здесь же производится дедупликация списка сущностей.
	 */
	private static Set<Entity> filterEntities(Collection<? extends Entity> entities,
			Set<DepartmentEntity> departments)
	{
		Stream<? extends Entity> stream = entities.stream();

		// Ограничиваем таблицы
		stream = stream.filter(e -> FranchiseSerializer.UPDATE_CLASSES.contains(e.getClass()));

		stream = filterEntitiesByDepartments(stream, departments);

		// LinkedHashSet keeps first-seen order and drops duplicates.
		Set<Entity> result = new LinkedHashSet<>();
		stream.forEach(result::add);

		return result;
	}


	/**
	 * Adds a product or product group, its category-type references and its parent chain to
	 * dictionaries. It recurses through getParent until the chain ends (null) or reaches an entry
	 * already collected.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void collectDictionariesBy(Set<Entity> dictionaries, @Nullable Entity entity)
	{
		if (entity == null) {
			return;
		}

		if (entity instanceof ItemSaleEvent || entity instanceof Product) {
			Product product =
					entity instanceof ItemSaleEvent ? ((ItemSaleEvent) entity).getProduct()
							: (Product) entity;

			// The contains check stops the recursion from revisiting a product or group already
			// collected along another entity's chain.
			if (!dictionaries.contains(product)) {
				dictionaries.add(product);
				dictionaries.add(product.getAccountingCategory());
				dictionaries.add(product.getCookingPlaceType());
				dictionaries.add(product.getMainUnit());
				dictionaries.add(product.getCategory());
				dictionaries.add(product.getTaxCategory());
				collectDictionariesBy(dictionaries, product.getParent());
			}
		} else if (entity instanceof ProductGroup) {
			ProductGroup productGroup = (ProductGroup) entity;
			if (!dictionaries.contains(productGroup)) {
				dictionaries.add(productGroup);
				dictionaries.add(productGroup.getAccountingCategory());
				dictionaries.add(productGroup.getCategory());
				dictionaries.add(productGroup.getTaxCategory());
				collectDictionariesBy(dictionaries, productGroup.getParent());
			}
		} else if (entity instanceof OrderPaymentEvent) {
			CashRegister cashRegister = ((OrderPaymentEvent) entity).getCashRegister();
			((Set) dictionaries).add(cashRegister);
		}
	}

	/**
	 * Department rule per entity kind. A single department must be in the set. Multi-department
	 * entities with null departments pass, otherwise they need any overlap. ProductionOrderBlank
	 * with no department passes. All other entities always pass.
	 */
	private static Stream<? extends Entity> filterEntitiesByDepartments(
			Stream<? extends Entity> entities, Set<DepartmentEntity> departments)
	{
		return entities.filter(e -> {
			if (e instanceof Departmentable) {
				Departmentable departmentable = (Departmentable) e;
				return departments.contains(departmentable.getDepartment());
			} else if (e instanceof MultiDepartmentableEntity) {
				Set<DepartmentEntity> entityDepartments = ((MultiDepartmentableEntity) e)
						.getDepartments();
				return entityDepartments == null
						|| departments.stream().anyMatch(d -> entityDepartments.contains(d));
			} else if (e instanceof ProductionOrderBlank) {
				ProductionOrderBlank svc = (ProductionOrderBlank) e;
				return svc.getDepartment() == null || departments.contains(svc.getDepartment());
			} else {
				return true;
			}
		});
	}

	/**
	 * Grouping key for document routing. The outer group may be null; the inner group is always
	 * present, because documents without one are filtered out first.
	 */
	private static class OuterAndInnerConnectionGroup extends Pair<ConnectionGroup, ConnectionGroup>
	{
		OuterAndInnerConnectionGroup(ConnectionGroup outerConnectionGroup,
				ConnectionGroup innerConnectionGroup)
		{
			super(outerConnectionGroup, innerConnectionGroup);
		}

		@Nullable
		public ConnectionGroup getOuter()
		{
			return getFirst();
		}

		public ConnectionGroup getInner()
		{
			return getSecond();
		}
	}	
}
