/*
 * Calculates product prices from markup settings, for one department, for a set of departments, or
 * automatically for newly received products. The auto-generation path works in four steps. It
 * collects products from non-deleted incoming invoices received since the last processed menu
 * change document. It then widens that set with every product whose assembly charts use them,
 * directly or through other assemblies, and can narrow it to the products of one production
 * document. Finally it prices the result with a cost-price markup. Database reads that feed the
 * calculation go through the executor's execNow, and all pricing goes through
 * SingleDepartmentPriceBuilder.
 */
package resto.back.store;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.pricing.ClientPriceCategory;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.RoundRule;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.TypedCriteria;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateInterval;

@RemoteService(name = "priceMarkup")
public class ProductPriceFixedMarkupService {

	/**
	 * Рассчитывает цены блюд для подразделения по настройкам наценки
	 * 
	 * @param products
	 *            блюда, для которых считаются цены
	 * @param date
	 *            дата, на которую держатся цена
	 * @param markupOptions
	 * 			  настройки наценки товаров
	 * @param priceCategory 
	 * 			  категория
	 */
	@UsesDB
	public static Map<ProductSizeKey, BigDecimal> calculatePricesWithFixedMarkupAndThreshold(
			@Arg("products") Set<ProductSizeKey> products,
			@Arg("department") DepartmentEntity department,
			@Arg("date") Date date,
			@Arg("markupOptions") @NotNull ProductPriceMarkupOptions markupOptions,
			@Arg("priceCategory") @Nullable ClientPriceCategory priceCategory) {

		// One builder is created per call and per department, so no pricing state is shared
		// between departments or between calls.
		SingleDepartmentPriceBuilder priceBuilder = new SingleDepartmentPriceBuilder(
				priceCategory, markupOptions, date, products, department);

		return priceBuilder.buildPricesMap();
	}

	/**
	 * Рассчитывает цены блюд для выбранных подразделений
	 * @param products
	 *            блюда, для которых считаются цены
	 * @param departments
	 *            подразделения, для которых следует считать цены. Если не задано,
	 *            то рассчитываются цены для всех неудалённых подразделений
	 * @param date
	 *            дата, на которую держатся цена
	 * @param markupOptions
	 *            настройки наценки
	 * @param priceCategory 
	 * 			  категория
	 * @return мапа, которая ставит отображение подразделения в отображение из блюда в цену, определенную настройками
	 */
	@Op
	@UsesDB
	public static Map<DepartmentEntity, Map<ProductSizeKey, BigDecimal>> calculatePricesWithFixedMarkupAndThresholdForDepartments(
			@Arg("products") Set<ProductSizeKey> products,
			@Arg("departments") @Nullable Collection<DepartmentEntity> departments,
			@Arg("date") Date date,
			@Arg("markupOptions") @NotNull ProductPriceMarkupOptions markupOptions,
			@Arg("priceCategory") @Nullable ClientPriceCategory priceCategory) {

		Map<DepartmentEntity,Map<ProductSizeKey, BigDecimal>> result = new HashMap<>();

		// Only null means all departments. An empty collection skips the loop and returns an empty
		// map.
		if (departments == null) {
			departments = getAllDepartments();
		}

		// Every department is priced with the same products, date, options and category. A
		// department that appears twice is computed twice, and its map is replaced in the result.
		for (DepartmentEntity dept : departments) {
			Map<ProductSizeKey, BigDecimal> productsWithPrices = calculatePricesWithFixedMarkupAndThreshold(
							products, dept, date, markupOptions, priceCategory);

			result.put(dept, productsWithPrices);
		}

		return result;
	}

	@NotNull
	private static List<DepartmentEntity> getAllDepartments() {
		RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);

		// The department list is read inside execNow, and whatever list it yields is returned as
		// is.
		List<DepartmentEntity> updatableDepartments = executor.execNow(
				() -> {
					EntityManager exactEm = RestoServiceLocator.get(EntityManager.class);

					return exactEm.getAllNotDeletedCopy(DepartmentEntity.class);
				});

		return updatableDepartments;
	}

	/**
	 * Ищет блюда по приходу между двумя датами
	 * @param dateInterval
	 *            - интервал дат для поиска
	 * @param stores
	 * 			  склады для поиска. Если null, то ишем по всем складам
	 * @return {@link Set}<{@link Product}> блюда, найденные по приходам
	 */
	@UsesDB
	public static Set<Product> findIncomeProducts(DateInterval dateInterval, Set<Store> stores) {

		// The set removes duplicates when a product arrives on several invoices or lines. The date
		// filter includes both ends of the interval, and deleted invoices are left out.
		Set<Product> res = new HashSet<>();

		//находим неудалённые приходники за определенный интервал дат
		Collection<IncomingInvoice> invoices = TypedCriteria.forClass(IncomingInvoice.class)
				.add(IncomingInvoice.DATE_INCOMING.betweenInclusive(dateInterval.getDateFrom(), dateInterval.getDateTo()))
				.add(IncomingInvoice.STATUS.isNotEqualTo(DocumentStatus.DELETED))
				.list();

		//добавляем все блюда из этих приходников в результат
		for (IncomingInvoice invoice : invoices) {
			for (IncomingInvoiceItem item : invoice.getItems())  {
				// Invoice lines without a product are skipped. When stores is null, lines from
				// every store count.
				if (item.getProduct() != null) {
					if (stores == null || stores.contains(item.getStore())) {
						res.add(item.getProduct());
					}
				}
			}
		}

		return res;
	}

	/**
	 * Функция ищет использование блюд в технологических картах
	 * @param products Множество блюд для поиска использования
	 * @param date Дата, на которую ищется использование. Если null - используется текущая дата
	 * @return Все блюда, включая входные, использованные в технологических картах
	 */
	public static Set<Product> findProductUsagesInAssemblyCharts(Set<Product> products, Date date) {

		// A null date means the assembly charts are read as of now.
		if (date == null) {
			date = new Date();
		}

		// The input products are always part of the result, even when nothing uses them.
		Set<Product> totalUsages = new HashSet<>(products);

		// Получаем сводную информация об использовании блюд в сборках
		Map<Product, List<Product>> summary = ProductsAssemblyInfoService
				.getProductUsagesSummary(date);

		//Дополняем результат использованиями всех входных блюд в сборках
		for (Product product : products) {
			List<Product> usages = summary.get(product);

			if (usages != null) {
				totalUsages.addAll(usages);
			}
		}

		//Используемые блюда по каждому из входных блюд на каждом уровне глубины
		Set<Product> productsUsages = new HashSet<>(totalUsages);

		//переменная для того, чтобы аккумулировать использования блюд найденные всеми входными блюдами
		Set<Product> allUsages = new HashSet<>();

		// Each round takes the products found in the previous round, looks up their direct usages
		// and adds them to the result, and the loop stops when a round finds none. Example: A is
		// used in B and B in C. The first step gives {A,B}. Round one finds {B,C}, round two finds
		// {C}, round three finds nothing, so the result is {A,B,C}.
		do {
			//находим использования всех множество используемых блюд из предыдущего шага
			for (Product product :productsUsages) {
				List<Product> usages = summary.get(product);

				if (usages != null) {
					allUsages.addAll(usages);
				}
			}

			//переписываем используемые блюда для всех входных блюд
			productsUsages.clear();
			productsUsages.addAll(allUsages);

			//добавляем в результат
			totalUsages.addAll(allUsages);

			allUsages.clear();

		} while (!productsUsages.isEmpty()); //выходим, когда на очередном уровне не найдено новых использований

		return totalUsages;
	}

	/**
	 * Возвращает дату последнего проведённого документа изменения меню
	 * @return Date - дата последнего проведённого документа изменения меню (TreeMenuChangeDocument)
	 */
	public static Date getLastMenuChangeDate() {
		// Возвращаем время только по документу изменения меню (TreeMenuChangeDocument)
		return HibernateUtil.fetch(TreeMenuChangeDocument.class,
				AbstractDocument.STATUS.isEqualTo(DocumentStatus.PROCESSED),
				AbstractDocument.DATE_INCOMING.typedMax());
	}

	/**
	 * The document is looked up by id only. Callers run this inside execNow.
	 */
	private static ProductionDocument getProductionDocument(Guid documentId) {
		EntityManager exactEm = RestoServiceLocator.get(EntityManager.class);

		ProductionDocument productionDocument = exactEm.get(ProductionDocument.class, documentId);

		return productionDocument;
	}
	/**
	 * Рассчитывает цены новых блюд для подразделения
	 * @param thresholdPercent
	 *            - пороговое значение наценки в процентах
	 * @param productionDocumentId
	 *            - id {@link ProductionDocument} по которому формируется список блюд
	 * @param roundRule
	 * 			  - {@link RoundRule} для округления
	 * @return {@link Map} вида {@link ProductSizeKey} -> {@link BigDecimal} в которой записаны блюда и рассчитанные для них цены
	 */
	@Op
	@UsesDB
	public static Map<ProductSizeKey, BigDecimal> autoGenerateNewProductPrices(
			@Arg("department") DepartmentEntity department,
			@Arg("thresholdPercent") BigDecimal thresholdPercent,
			@Arg("productionDocumentId") Guid productionDocumentId,
			@Arg("roundRule") RoundRule roundRule) {

		RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);

		ProductionDocument productionDocument = null;

		// Without a document id there is no document, and the product list is not narrowed later.
		if (productionDocumentId != null) {
			productionDocument = executor.execNow(
					() -> getProductionDocument(productionDocumentId));
		}

		Date lastMenuChangeDate = getLastMenuChangeDate();

		// Если ни одного проведённого документа изменения меню нет в базе, то
		// возьмем дату начала периода
		if (lastMenuChangeDate == null) {
			EntityManager em = RestoServiceLocator.get(EntityManager.class);

			lastMenuChangeDate = em.getPeriodStartDate();
		}

		// One timestamp is used as the end of the invoice window, as the assembly chart date and
		// as the price date, so all three agree.
		Date curDate = new Date();

		//находим все блюда, которые приходовали в фактические приходные накладные в период
		// от последнего изменения меню до сегодня
		Set<Product> incomeProducts = findIncomeProducts(
				new DateInterval(lastMenuChangeDate, curDate),
				department != null ? new HashSet<>(CorporationService.getStores(department)) : null
		);

		//добавляем к результату блюда, в сборках которых используются блюда из приходников
		Set<Product> products = executor.execNow(() -> findProductUsagesInAssemblyCharts(incomeProducts, curDate));

		//если указан документ производства, то оставляем только блюда из этого документа
		if(productionDocument != null){
			// Lists.transform gives a lazy view that casts every document item to
			// AbstractProductDocumentItem. retainAll keeps only the found products that appear in
			// the production document.
			products.retainAll(Lists.transform(productionDocument.getItems(), documentItem -> ((AbstractProductDocumentItem) documentItem).getProduct()));
		}

		// Prices are based on cost price, with no markup percent or value and no NDS percent, and
		// NDS counts as included. A null round rule or threshold falls back to the defaults in
		// ProductPriceMarkupOptions.
		ProductPriceMarkupOptions markupOptions = new ProductPriceMarkupOptions(
				ProductPriceMarkupPriceSourceKind.COST_PRICE,
				roundRule,
				thresholdPercent,
				null,
				null,
				true,
				null);

		// Each product gets one key with a null size, so prices are computed per product rather
		// than per size.
		Set<ProductSizeKey> keys = products
				.stream()
				.map(p -> new ProductSizeKey(p, null))
				.collect(Collectors.toSet());

		// No client price category is applied. A null department is passed on unchanged, after the
		// invoice search above has covered all stores.
		return calculatePricesWithFixedMarkupAndThreshold(keys, department, curDate, markupOptions, null);
	}
}
