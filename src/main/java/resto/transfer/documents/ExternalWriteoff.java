/*
 * Turns stored writeoff documents into export documents. getByFilter queries writeoff documents by
 * date and status and sorts them by incoming date, then by session id. It then builds one export
 * document for each document whose stores all pass the store filter. For a posted document, the
 * export items come from the document's transactions; a document with no transactions falls back
 * to store cost prices on its date. Modifier sale events of a session go into a static cache
 * shared by all calls, are matched to the document by header, and split modifier items by the dish
 * they were sold with. getByFilter clears that cache when it finishes.
 */
package resto.transfer.documents;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.Product;
import resto.back.store.ProductKey;
import resto.back.store.ProductType;
import resto.back.store.Store;
import resto.back.store.StoreService;
import resto.back.store.WriteoffDocument;
import resto.back.store.WriteoffDocumentItem;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.TypedCriteria;
import resto.front.processing.DocumentHeader;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.PartiallyProcessableDocument;
import resto.front.processing.WriteoffDocumentHeader;
import resto.transfer.MappingConst;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.EvaluableDecimalValue;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

/**
 * [ЭКСПОРТ] Списание
 */
@DataClass
public class ExternalWriteoff extends ExternalDocument {

	public static final RestoLogger LOG = RestoLogger.getLogger();

	/**
	 * Shared static state holding the sale events of one session at a time; getSoldWithDishes
	 * refills it only when the session changes, and getByFilter clears it at the end.
	 */
	private static ItemSaleEventsCache iseCache = new ItemSaleEventsCache();

	/**
	 * Счет списания
	 */
	@DefaultNull
	private ExternalAccount account;

	/**
	 * Filled from the close-session event only when the document has a session and that event
	 * exists; otherwise stays null, as does cashRegNumber.
	 */
	@DefaultNull
	private Integer sessionNumber;

	@DefaultNull
	private Integer cashRegNumber;

	@ConstructorWithoutArgs(publicInSharp = true)
	protected ExternalWriteoff() {

	}

	public ExternalWriteoff(@NotNull ExternalDocument.Header header) {
		super(ExternalDocumentType.WRITEOFF_DOCUMENT, header);
	}

	/**
	 * Получение всех документов списаний по фильтру
	 *
	 * @param filter Фильтр документов
	 * @return Документы списания
	 */
	@NotNull
	public static List<ExternalWriteoff> getByFilter(@NotNull DocumentExportFilter filter) {
		List<ExternalWriteoff> result = Lists.newArrayList();
		final TypedCriteria<WriteoffDocument> criteria = TypedCriteria.forClass(WriteoffDocument.class)
				.add(filter.getDateCriterion(WriteoffDocument.DATE_INCOMING));

		// With unprocessed included, both NEW and PROCESSED documents are exported; any other
		// status is never exported.
		if (filter.isIncludeUnprocessed()) {
			criteria.add(WriteoffDocument.STATUS.isIn(DocumentStatus.NEW, DocumentStatus.PROCESSED));
		} else {
			criteria.add(WriteoffDocument.STATUS.isEqualTo(DocumentStatus.PROCESSED));
		}

		// A null filter accepts every document; otherwise a document is skipped as soon as any one
		// of its stores is outside the filter.
		Set<Store> filterStores = filter.getStoresFilter();
		List<WriteoffDocument> documents = criteria.list();
		// Sorting puts same-date documents of one session next to each other, so the session cache
		// is reused rather than queried again for each document.
		documents.sort(DOCUMENT_COMPARATOR);
		for (WriteoffDocument writeoffDocument : documents) {
			Set<Store> stores = writeoffDocument.getAllStores();
			if (filterStores != null && !filterStores.containsAll(stores)) {
				continue;
			}
			// The processed flag is true only for PROCESSED status, so NEW documents included by
			// the filter are exported as unprocessed.
			ExternalDocument.Header header = new ExternalDocument.Header(writeoffDocument.getDateIncoming(), writeoffDocument.getDocumentNumber(),
					false, writeoffDocument.getStatus() == DocumentStatus.PROCESSED,
					writeoffDocument.getId(), writeoffDocument.getConception(), writeoffDocument.getComment());
			ExternalWriteoff externalWriteoff = tryCreateDocument(header, writeoffDocument);
			if (externalWriteoff != null) {
				result.add(externalWriteoff);
			}
		}
		// Clearing the cache means the next export queries sale events again instead of reusing
		// events from this run.
		iseCache.reset(null);
		return result;
	}

	/**
	 * Within the same date, documents without a session come first, then the rest in session id
	 * order; for example null, A, B rather than A, null, B.
	 */
	private static final Comparator<WriteoffDocument> DOCUMENT_COMPARATOR = (d1, d2) -> {
		int dateCompare = d1.getDateIncoming().compareTo(d2.getDateIncoming());
		if (dateCompare != 0) {
			return dateCompare;
		}
		if (d1.getSessionId() == null) {
			return (d2.getSessionId() == null) ? 0 : -1;
		}
		if (d2.getSessionId() == null) {
			return 1;
		}
		return d1.getSessionId().compareTo(d2.getSessionId());
	};

	/**
	 * Заполнение данных на основе списания
	 *
	 * @param document Документ списание ресто
	 */
	private void initializeBy(@NotNull WriteoffDocument document) {
		account = ExternalAccount.toExternal(document.getAccountTo());
		Guid sessionId = document.getSessionId();
		ExternalSaleDocument.ModifierSalesData modifierSalesData = new ExternalSaleDocument.ModifierSalesData();
		// Without a session the modifier data stays empty, so every posted item later becomes a
		// single export item.
		if (sessionId != null) {
			CloseSessionEvent event =
					TypedCriteria.forClass(CloseSessionEvent.class)
							.add(CloseSessionEvent.SESSION_ID.isEqualTo(sessionId))
							.uniqueResult();
			if (event != null) {
				this.sessionNumber = event.getSessionNumber();
				this.cashRegNumber = event.getCashRegNumber();
			}
			modifierSalesData = getSoldWithDishes(document);
		}

		List<WriteoffDocumentItem> documentItems = document.getItems();
		// A document with no items exports only its account, session and cash register data.
		if (documentItems.isEmpty()) {
			return;
		}

		// Lets each transaction group be resolved back to its document item; if two items share an
		// id, the later one wins.
		Map<Guid, WriteoffDocumentItem> documentItemsById = Maps.newHashMap();
		for (WriteoffDocumentItem item : documentItems) {
			documentItemsById.put(item.getId(), item);
		}

		AmountMap<WriteoffProductInfo, BigDecimal> writeoffAmount = AmountMap.empty();
		AmountMap<WriteoffProductInfo, BigDecimal> writeoffSum = AmountMap.empty();

		// No transactions means the document was never posted, so items are priced from cost
		// prices instead; the amount and sum maps stay unused in that case.
		Map<Guid, List<TransactionInfo>> allItemsTransactions = TransactionInfo.getDocumentTransactionsGrouped(document.getId());
		if (allItemsTransactions.isEmpty()) {
			initializeUnprocessed(document);
			return;
		}
		// Fills writeoffAmount and writeoffSum from the WRITEOFF transactions; those totals become
		// the ingredient lines added after the item loop.
		ExternalSaleDocument.calculateAmountsAndSums(documentItemsById, writeoffAmount, writeoffSum, allItemsTransactions, TransactionType.WRITEOFF);
		// Must run before the loop below, which reads soldWithDishes to decide how each item is
		// split.
		ExternalSaleDocument.excludeModifiersWithChangedAmountOrSum(modifierSalesData, documentItems);

		for (Entry<Guid, List<TransactionInfo>> itemTransactions : allItemsTransactions.entrySet()) {
			// The real item id is taken from the group's WRITEOFF transactions; groups whose item
			// is not in this document are skipped.
			Guid itemId = ExternalSaleDocument.findDocumentItemId(TransactionType.WRITEOFF, itemTransactions.getValue());
			WriteoffDocumentItem documentItem = documentItemsById.get(itemId);
			if (documentItem == null) {
				continue;
			}

			BigDecimal itemCost = getDocumentItemCost(itemTransactions.getValue(), documentItem.getId());
			List<ExternalWriteoffItem> externalItems = Lists.newArrayList();

			//Если блюдо продано с модификаторами
			AmountMap<Product, BigDecimal> soldWithDith = modifierSalesData.soldWithDishes.get(ProductKey.of(documentItem));
			// A product not sold with dishes gives one export item with the document amount and
			// the full item cost.
			if (soldWithDith == null) {
				ExternalWriteoffItem externalItem = ExternalWriteoffItem.toExternal(document, documentItem);
				externalItem.setFullCostPrices(itemCost);
				items.add(externalItem);
				externalItems.add(externalItem);
			} else {
				// One export item per dish the modifier was sold with, using the amount sold with
				// that dish; for example, 2 with dish A and 1 with dish B give two items with
				// amounts 2 and 1, each first given the full item cost.
				for (Entry<Product, BigDecimal> key : soldWithDith.getAmounts().entrySet()) {
					ExternalWriteoffItem externalItem = ExternalWriteoffItem.toExternal(document, documentItem);
					externalItem.setFullCostPrices(itemCost);
					externalItem.setSoldWithDish(ExternalProductItem.toExternal(key.getKey()));
					externalItem.setAmount(key.getValue());
					externalItems.add(externalItem);
					items.add(externalItem);
				}

				//Проверяем что блюдо продано отдельно (без модификаторов)
				BigDecimal separatelySoldModifierAmount = modifierSalesData.soldSeparateAmount.getAmount(ProductKey.of(documentItem));
				if (DecimalUtils.isNotNullAndPositive(separatelySoldModifierAmount)) {
					ExternalWriteoffItem externalItem = ExternalWriteoffItem.toExternal(document, documentItem);
					externalItem.setFullCostPrices(itemCost);
					externalItem.setAmount(separatelySoldModifierAmount);
					items.add(externalItem);
					externalItems.add(externalItem);
				}
				// Changes the shared sales map only after the items above were built, so later
				// groups with the same key no longer see this product's entry.
				modifierSalesData.soldWithDishes.remove(ProductKey.of(documentItem));
			}

			//Проверяем наличие списания ингредиентов
			for (TransactionInfo info : itemTransactions.getValue()) {
				boolean isStoreTo = isStoreTransactionTo(info);
				boolean isStoreFrom = isStoreTransactionFrom(info);
				Product ingredient;
				if (isStoreFrom) {
					ingredient = Objects.requireNonNull(info.getProductFrom());
				} else if (isStoreTo) {
					ingredient = Objects.requireNonNull(info.getProductTo());
				} else {
					continue;
				}

				if (!ingredient.equals(documentItem.getProduct())) {
					for (ExternalWriteoffItem externalItem : externalItems) {
						externalItem.setWriteoffType(MappingConst.WRITEOFF_DOCUMENT_WRITEOFF_INGREDIENTS.getId());
					}
				}
			}
			// Each split item was given the full item cost, so the costs are redistributed to
			// avoid counting the item more than once.
			if (externalItems.size() > 1) {
				correctSumsForSaleModifiers(externalItems);
			}
		}

		// One self-writeoff ingredient line per ingredient and target; amount and sum are taken as
		// absolute values, so negative transaction totals export as positive numbers.
		for (Entry<WriteoffProductInfo, BigDecimal> ingredient : writeoffAmount.getAmounts().entrySet()) {
			ExternalWriteoffItem externalItem = new ExternalWriteoffItem();
			externalItem.setWriteoffType(MappingConst.WRITEOFF_DOCUMENT_WRITEOFF_SELF.getId());
			externalItem.setOperationType(MappingConst.WRITEOFF_DOCUMENT_INGREDIENTS.getId());
			externalItem.setProduct(ingredient.getKey().getWriteoffIngredient(), ingredient.getValue().abs(), null);
			externalItem.setStore(document.getStoreFrom());

			externalItem.setTargetDish(ingredient.getKey().getExternalTarget());
			externalItem.setFullCostPrices(writeoffSum.getAmount(ingredient.getKey()).abs());
			items.add(externalItem);
		}
	}

	//Корректируем сумму для первого продынного модификатора,
	// для более корректного определения полной себестоимости.
	private static void correctSumsForSaleModifiers(@NotNull List<ExternalWriteoffItem> externalItems) {
		// Every item after the first has its cost reset from its own per-unit cost, and their sum
		// is taken off the first item, so together they keep the first item's original cost. For
		// example, a first cost of 100 with later costs of 30 and 20 leaves the first item at 50.
		BigDecimal costPriceFull = BigDecimal.ZERO;
		ExternalWriteoffItem itemFirst = externalItems.get(0);
		for (int i = 1; i < externalItems.size(); i++) {
			ExternalWriteoffItem item = externalItems.get(i);
			item.setCostPrices(item.getCostPriceByUnitSafe());
			costPriceFull = costPriceFull.add(item.getCostPriceSafe());
		}

		itemFirst.setCostPrice(itemFirst.getCostPriceSafe().subtract(costPriceFull));

	}

	private void initializeUnprocessed(@NotNull WriteoffDocument document) {
		// Cost prices for the source store as of the document date; a product missing from this
		// map is exported with zero cost.
		Map<Product, EvaluableDecimalValue> evalCosts = StoreService.getCostPricesByDate(document.getDateIncoming(),
				document.getStoreFrom(), false);
		for (WriteoffDocumentItem documentItem : document.getItems()) {
			ExternalWriteoffItem externalItem = new ExternalWriteoffItem();
			externalItem.setWriteoffType(MappingConst.WRITEOFF_DOCUMENT_WRITEOFF_SELF.getId());
			externalItem.setOperationType(MappingConst.WRITEOFF_DOCUMENT_WRITEOFF.getId());
			// Amount and container are copied from the document item as they are, since there are
			// no transactions to derive them from.
			externalItem.setProduct(documentItem.getProduct(), documentItem.getAmount(), documentItem.getContainerId());
			externalItem.setStore(document.getStoreFrom());

			EvaluableDecimalValue evCost = evalCosts.get(documentItem.getProduct());
			externalItem.setCostPrices(evCost != null ? evCost.toBigDecimal() : BigDecimal.ZERO);
			items.add(externalItem);
		}
	}

	//Метод возвращает модификаторы с информацией продано ли данное блюдо отдельно или с модификаторами
	@NotNull
	private static ExternalSaleDocument.ModifierSalesData getSoldWithDishes(@NotNull WriteoffDocument document) {
		ExternalSaleDocument.ModifierSalesData result = new ExternalSaleDocument.ModifierSalesData();
		if (document.getSessionId() == null) {
			return result;
		}
		DocumentHeader documentHeader = document.getHeader();
		// The database is queried only when the cache holds another session; it loads that
		// session's sale events that have a writeoff payment type or a removal type.
		if (!iseCache.isActualForSession(document.getSessionId())) {
			Criterion criterion = ItemSaleEvent.SESSION_ID.isEqualTo(document.getSessionId());
			criterion = HibernateUtil.and(criterion, HibernateUtil.or(
					ItemSaleEvent.WRITOFF_PAYMENT_TYPE.isNotNull(),
					ItemSaleEvent.REMOVAL_TYPE.isNotNull()));

			iseCache.reset(document.getSessionId());
			iseCache.addAll(TypedCriteria.forClass(ItemSaleEvent.class)
					.add(criterion)
					.list()
			);
		}

		// Only modifier events that have a document processor are considered, and only those whose
		// processor header matches this document's header.
		for (ItemSaleEvent ev : iseCache.getEvents()) {
			if (ev.getProduct().getType() != ProductType.MODIFIER) {
				continue;
			}
			DocumentProcessor<?, ItemSaleEvent, ?, ? extends PartiallyProcessableDocument<?, ?>> processor = ev.getDocumentProcessor();
			if (processor == null) {
				continue;
			}
			DocumentHeader header = processor.getHeader(ev);
			//Если блюдо продано с таким же составом то переливаем товар
			if (compareHeaders(header, documentHeader)) {
				// The key is built from the event and its parent item, looked up in the same
				// cached session events.
				ProductKey key = ProductKey.of(ev, iseCache.getItem(ev.getParentId()), false, false);
				// Events with a dish add to the per-dish amounts and to the totals sold with
				// dishes; events without one add to the separately sold totals.
				if (ev.getSoldWithDish() != null) {
					AmountMap<Product, BigDecimal> solds = result.soldWithDishes.get(key);
					if (solds == null) {
						solds = AmountMap.newInstance();
						result.soldWithDishes.put(key, solds);
					}
					solds.add(ev.getSoldWithDish(), ev.getDishAmount());
					result.soldWithAmount.add(key, ev.getAmount());
					result.soldWithSum.add(key, ev.getDishDiscountSum());
				} else {
					result.soldSeparateAmount.add(key, ev.getAmount());
					result.soldSeparateSum.add(key, ev.getDishDiscountSum());
				}
			}
		}
		return result;
	}

	/**
	 * Plain header equality is tried first. For two writeoff headers with the same session id,
	 * both are rebuilt with MAX_DATE in place of the date, so only conception, source store,
	 * account and session have to match.
	 */
	private static boolean compareHeaders(DocumentHeader documentHeader, DocumentHeader header) {
		boolean headerEqual = documentHeader.equals(header);
		//Если документ списание сумм на бар и не смогли найти документ от модификатора (по дате)
		if (!headerEqual && (documentHeader instanceof WriteoffDocumentHeader) && (header instanceof WriteoffDocumentHeader)) {
			WriteoffDocumentHeader eventHeader = (WriteoffDocumentHeader) header;
			WriteoffDocumentHeader docHeader = (WriteoffDocumentHeader) documentHeader;
			if (Objects.equals(eventHeader.getSessionId(), docHeader.getSessionId())) {
				WriteoffDocumentHeader eventHeaderNoDate = new WriteoffDocumentHeader(DateUtils.toZonedDateTime(DateUtils.MAX_DATE),
						eventHeader.getConception(), eventHeader.getStoreFrom(), eventHeader.getAccountTo(),
						eventHeader.getSessionId());
				WriteoffDocumentHeader docHeaderNoDate = new WriteoffDocumentHeader(DateUtils.toZonedDateTime(DateUtils.MAX_DATE),
						docHeader.getConception(), docHeader.getStoreFrom(), docHeader.getAccountTo(),
						docHeader.getSessionId());

				headerEqual = eventHeaderNoDate.equals(docHeaderNoDate);
			}
		}
		return headerEqual;
	}

	@SuppressWarnings("unused")
	public ExternalAccount getAccount() {
		return account;
	}

	@SuppressWarnings("unused")
	public void setAccount(ExternalAccount account) {
		this.account = account;
	}

	@Nullable
	public static ExternalWriteoff tryCreateDocument(@NotNull ExternalDocument.Header header, AbstractDocument<?> doc) {
		if (doc instanceof WriteoffDocument) {
			ExternalWriteoff result = new ExternalWriteoff(header);
			result.initializeBy((WriteoffDocument) doc);
			return result;
		}
		return null;
	}
}
