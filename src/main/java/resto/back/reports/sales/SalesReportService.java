/*
 * Answers remote sales report requests. Each sales operation opens a temporary session, sets up a
 * fresh SalesReportBuilder and attaches criteria to it, then returns selectSales(). Incoming
 * invoices are always split off from the other requested document types and read through the
 * builder's paid-at-front settings, while the remaining types filter accounting transactions. The
 * unsold-items operation instead loads ItemSaleEvent rows and price list items, then adds
 * zero-amount records for each product, department and waiter combination the menu allows. The two
 * static criterion factories are the only shared state.
 */
package resto.back.reports.sales;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.documents.DocumentType;
import resto.back.pricing.ClientPriceCategory;
import resto.back.reports.sales.modscollapse.SalesReportBuilderCollapsedModifiers;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTableItem;
import resto.back.timetable.TimeTableItem;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RestoTempSession;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.PropertyInCriteriaId;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.db.hibernate.TypedCriteria;
import resto.front.User;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;

@RemoteService(name = "salesReport")
public class SalesReportService {

    /**
     * Builds IN criteria on the accounting transaction document id; AT_SESSION_ID below does the
     * same for the session id.
     */
    static final PropertyInCriteriaId AT_DOCUMENT_ID = PropertyInCriteriaId.forCriterionFactory(AccountingTransaction.DOCUMENT_ID);
    static final PropertyInCriteriaId AT_SESSION_ID = PropertyInCriteriaId.forCriterionFactory(AccountingTransaction.SESSION_ID);

    @Op
    @UsesDB(requiresSync = false)
    public static List<DishSale> getSalesByDocumentIds(@Arg("ids") final @NotNull List<Guid> ids) {
        // The builder is created inside RestoTempSession.exec, so all of its queries run in that
        // temporary session.
        return RestoTempSession.exec(() -> {
            final SalesReportBuilder builder = new SalesReportBuilder();

            // Only transaction settings are enabled here, projected by document id; the id filter
            // is then attached to those same settings through getTransactionSettings().
            builder.withTransactionSettings().withDocumentIdProjection();
            builder.getTransactionSettings().withSaleCriterion(
                    AT_DOCUMENT_ID.isIn(ids));

            return builder.selectSales();
        });
    }

    @Op
    @UsesDB
    public static List<DishSale> getPeriodSalesByDepartments(@Arg("dateFrom") final @NotNull Date dateFrom,
                                                             @Arg("dateTo") final @NotNull Date dateTo,
                                                             @Arg("departments") final @Nullable List<DepartmentEntity> departments,
                                                             @Arg("stores") final @Nullable List<Store> stores,
                                                             @Arg("documentTypes") final @NotNull List<DocumentType> documentTypes,
                                                             @Arg("includeModifiers") final boolean includeModifiers,
                                                             @Arg("groupByDay") final boolean groupByDay) {
        return RestoTempSession.exec(() -> {
            final SalesReportBuilder builder = new SalesReportBuilder();

            // The copy lets handled types be removed without touching the caller's list; an empty
            // documentTypes list gives an empty report.
            Set<DocumentType> filteredDocTypes = EnumSet.noneOf(DocumentType.class);
            filteredDocTypes.addAll(documentTypes);
            if (filteredDocTypes.isEmpty()) {
                return new ArrayList<>();
            }
            // Invoices are read by the paid-at-front query for the period and then dropped from
            // the set. For example, [INCOMING_INVOICE, SALES_DOCUMENT] enables invoice settings
            // and leaves {SALES_DOCUMENT} for transactions.
            if (documentTypes.contains(DocumentType.INCOMING_INVOICE)) {
                builder.withPaidAtFrontSettings(
                        new SalesReportBuilder.PeriodOrSessionsInfo(dateFrom, dateTo),
                        stores);
                if (groupByDay) {
                    builder.getPaidAtFrontInvoiceSettings().withDayProjection();
                }
                filteredDocTypes.remove(DocumentType.INCOMING_INVOICE);
            }

            // Transaction settings are enabled only when some type remains for the transaction
            // query, and the day grouping is applied to each kind of settings separately.
            if (!filteredDocTypes.isEmpty()
                    && !(includeModifiers && filteredDocTypes.equals(EnumSet.of(DocumentType.SALES_DOCUMENT)))) {
                builder.withTransactionSettings();
                if (groupByDay) {
                    builder.getTransactionSettings().withDateProjection();
                }
            }

            // With modifiers, sales documents come from SalesReportBuilderCollapsedModifiers, so
            // SALES_DOCUMENT is removed first and the builder's transaction query does not read
            // those documents a second time.
            if (includeModifiers && filteredDocTypes.contains(DocumentType.SALES_DOCUMENT)) {
                filteredDocTypes.remove(DocumentType.SALES_DOCUMENT);
                List<DishSale> modifiedSalesDocResult = SalesReportBuilderCollapsedModifiers
                        .selectSales(dateFrom, dateTo, stores, groupByDay);

                // When other types remain, the builder's rows for them come first and the
                // collapsed sales rows are appended after them; otherwise the collapsed rows are
                // returned after any invoice rows.
                if (!filteredDocTypes.isEmpty()) {
                    Criterion saleCriterion =
                            SalesReportBuilder.makeTransactionCriterionWithDate(
                                    dateFrom, dateTo, departments, stores, filteredDocTypes);
                    builder.getTransactionSettings().withSaleCriterion(saleCriterion);

                    List<DishSale> resultNoSalesDoc = builder.selectSales();
                    resultNoSalesDoc.addAll(modifiedSalesDocResult);

                    return resultNoSalesDoc;
                } else {
                    if (documentTypes.contains(DocumentType.INCOMING_INVOICE)) {
                        List<DishSale> invoiceResult = builder.selectSales();
                        invoiceResult.addAll(modifiedSalesDocResult);
                        return invoiceResult;
                    }
                    return modifiedSalesDocResult;
                }
            }

            // Path without collapsed modifiers: the remaining types are filtered by date,
            // departments and stores on the transaction settings enabled above.
            if (!filteredDocTypes.isEmpty()) {
                Criterion saleCriterion =
                        SalesReportBuilder.makeTransactionCriterionWithDate(
                                dateFrom, dateTo, departments, stores, filteredDocTypes);
                builder.getTransactionSettings().withSaleCriterion(saleCriterion);
            }

            // The builder holds only the settings enabled above, for invoices, for transactions or
            // for both.
            return builder.selectSales();
        });
    }

    @Op
    @UsesDB
    public static List<DishSale> getSalesBySessionIdsByDepartments(@Arg("sessionIds") final @NotNull Collection<Guid> sessionIds,
                                                                   @Arg("departments") final @Nullable List<DepartmentEntity> departments,
                                                                   @Arg("stores") final @Nullable Collection<Store> stores,
                                                                   @Arg("documentTypes") final @NotNull List<DocumentType> documentTypes) {
        return RestoTempSession.exec(() -> {
            final SalesReportBuilder builder = new SalesReportBuilder();

            // Same split as in the period variant, except the paid-at-front query is keyed by
            // session ids instead of dates.
            if (documentTypes.isEmpty()) {
                return new ArrayList<>();
            }
            Set<DocumentType> filteredDocTypes = EnumSet.copyOf(documentTypes);
            if (documentTypes.contains(DocumentType.INCOMING_INVOICE)) {
                builder.withPaidAtFrontSettings(
                        new SalesReportBuilder.PeriodOrSessionsInfo(sessionIds),
                        stores);
                filteredDocTypes.remove(DocumentType.INCOMING_INVOICE);
            }

            // The session filter always applies to transactions, together with the department,
            // store and document type filter; with no stores, no store restriction is passed.
            Criterion criterion = AT_SESSION_ID.isIn(sessionIds);
            if (!filteredDocTypes.isEmpty()) {
                criterion = HibernateUtil.and(criterion,
                        SalesReportBuilder.makeTransactionCriterion(
                                null, departments, CollectionUtils.isEmpty(stores) ? null : stores, filteredDocTypes));
                builder.withTransactionSettings().withSaleCriterion(criterion);
            }

            return builder.selectSales();
        });
    }

    /**
     * Возвращает блюда, которые не были проданы в заданный период.
     *
     * @param departments Подразделения, по которым нужно получить информацию.
     *                    Если null, то получает по всем существующим подразделениям.
     * @param dateFrom    Дата начала периода (включительно).
     * @param dateTo      Дата конца периода (включительно).
     * @return List<{@link NotSoldItemRecord}>.
     */
    @Op
    @UsesDB
    public static List<NotSoldItemRecord> getNotSoldItemsByPeriod(
            @Arg("departments") final @Nullable Collection<DepartmentEntity> departments,
            @Arg("dateFrom") final @Nullable Date dateFrom,
            @Arg("dateTo") final @Nullable Date dateTo) {
        List<NotSoldItemRecord> result = new ArrayList<NotSoldItemRecord>();
        Set<Product> productList = new HashSet<Product>();
        Set<User> waiters = new HashSet<User>();

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // A null departments argument means every non-deleted department, loaded as copies from
        // the EntityManager.
        Collection<DepartmentEntity> departmentsCopy = departments;
        if (departmentsCopy == null) {
            departmentsCopy = em.getAllNotDeletedCopy(DepartmentEntity.class);
        }

        // The range runs from the start of dateFrom's day to the start of the day after dateTo,
        // with the lower bound included. For example, dateFrom 10 Mar 15:00 and dateTo 12 Mar
        // 09:00 cover 10 Mar 00:00 up to 13 Mar 00:00. A null dateFrom leaves the lower bound
        // null.
        final Date dateOnlyFrom = dateFrom == null ? null : DateUtils.toStartOfTheDay(dateFrom);
        final Date dateOnlyTo = DateUtils.toStartOfTheNextDay(dateTo);

        // The query runs once per sublist of departments, and split1 merges the results into one
        // list.
        List<ItemSaleEvent> saleEvents = PropertyUtil.split1(departmentsCopy,
                sublist -> TypedCriteria.forClass(ItemSaleEvent.class)
                        .add(ItemSaleEvent.DATE.betweenIncludingLower(dateOnlyFrom, dateOnlyTo))
                        .add(ItemSaleEvent.CRITERION_NOT_DELETED)
                        .add(ItemSaleEvent.DEPARTMENT.isIn(sublist))
                        .list());
        // Each non-deleted sale becomes a record with its sold amount, and its product and waiter
        // are collected for the zero-amount pass below.
        for (ItemSaleEvent event : saleEvents) {
            Product currentProduct = event.getDishInfo();
            User currentWaiter = event.getWaiter();
            DepartmentEntity currentDepartment = event.getDepartment();

            result.add(new NotSoldItemRecord(event.getDishAmount(), currentProduct, currentWaiter, currentDepartment));
            productList.add(currentProduct);
            waiters.add(currentWaiter);
        }
        // Products that the price list includes during the period add records with no waiter and
        // join productList before the pass below.
        updateNotSoldItemRecordListByPrice(result, productList, dateFrom, dateTo);
        // Every non-deleted product is added as well; the HashSet keeps each product only once.
        productList.addAll(em.getAllNotDeletedCopy(Product.class));
        // Zero-amount records are made per product and department. With no sellers at all, one
        // record with a null waiter is made. Otherwise one record is made per seller assigned to
        // that department. For example, two sellers with only one assigned to department D give
        // one record for D, and none assigned gives no record.
        for (Product product : productList) {
            for (DepartmentEntity department : departmentsCopy) {
                if (!product.isIncludedInMenu(department)) {
                    // Продукт не добавлен ни в один из ассортиментов отдела.
                    // Ему никогда нельзя заказать данное блюдо. Пропускаем.
                    continue;
                }
                if (waiters.isEmpty()) {
                    // Нет ни одного официанта, продавшего что-то
                    result.add(new NotSoldItemRecord(BigDecimal.ZERO, product, null, department));
                } else {
                    // Есть только те официанты, у которых что-то покупали.
                    // Добавляем их для тех подразделений, к которым они привязаны.
                    for (User waiter : waiters) {
                        if (!waiter.isAssignedToDepartment(department)) {
                            // Официант не привязан к отделу. Пропускаем.
                            continue;
                        }
                        result.add(new NotSoldItemRecord(BigDecimal.ZERO, product, waiter, department));
                    }
                }
            }
        }
        // The list mixes sold amounts with zero-amount records, so one product and department can
        // appear more than once.
        return result;
    }

    /**
     * Проверить принудительное включение данных блюд в ассортимент отдела,
     * учитывая периоды расписания, которые выпадают на заданный период.
     */
    private static void updateNotSoldItemRecordListByPrice(
            @NotNull List<NotSoldItemRecord> records,
            @NotNull Set<Product> products,
            @NotNull Date dateFrom,
            @NotNull Date dateTo) {
        // Периоды, выпадающие на сегодня
        final LocalDate nowDate = LocalDate.now();
        // The start-date property comes from the PriceTableItem timetable mapping and is compared
        // against the PriceListItem rows queried below.
        final ComparableProperty<Date> dateFromProperty = TimeTableItem.getDateFromProperty(PriceTableItem.class);
        // Selects price items for the given products, split into sublists by product, whose end
        // date is after dateFrom and whose start is on or before dateTo or on or after today.
        Collection<PriceListItem> priceList = PropertyUtil.split1(
                products, PriceListItem::getProduct,
                sublist -> TypedCriteria.forClass(PriceListItem.class)
                        .add(HibernateUtil.or(
                                dateFromProperty.lessOrEquals(dateTo),
                                dateFromProperty.greaterOrEquals(DateUtils.toDate(nowDate))))
                        .add(PriceListItem.DATE_TO.greaterThan(dateFrom))
                        .add(PriceListItem.PRODUCT.isIn(sublist))
                        .list());
        // An item counts when it is included outright or for at least one client price category.
        // It then yields a zero-amount record for its department with no waiter.
        for (PriceListItem priceItem : priceList) {
            final Map<ClientPriceCategory, Boolean> includeForCategories = priceItem.getIncludeForCategories();
            if (priceItem.isIncluded()
                    || includeForCategories.containsValue(Boolean.TRUE)) {
                records.add(new NotSoldItemRecord(
                        BigDecimal.ZERO, priceItem.getProduct(), null, priceItem.getDepartment()));
                // The product is added to the caller's set, so the menu pass in
                // getNotSoldItemsByPeriod also visits it.
                products.add(priceItem.getProduct());
            }
        }
    }
}
