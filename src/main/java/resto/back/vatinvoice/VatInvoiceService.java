/*
 * Creates, reprints and reports VAT invoices for paid orders. Creation reads order, sale, payment
 * and existing invoice data first. Then one transaction builds consolidated invoices, whose items
 * total sales per tax category, and binds each order to its new invoice through the order's VAT
 * invoice id. Invoices that were already bound before the call are returned separately as
 * duplicates. Reprinting and the per-session lookup follow that order-to-invoice link back. The
 * report loads consolidated and detailed invoices for a date range, with optional customer and
 * department filters, and wraps them in report items.
 */
package resto.back.vatinvoice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.sales.DishDeletionStatus;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.dao.DbSaleEventsDao;
import resto.back.sales.dao.ItemSaleEventsDao;
import resto.back.sales.dao.OrderPaymentEventsDao;
import resto.back.store.TaxCategory;
import resto.back.vatinvoice.dto.DetailedVatInvoiceReportItem;
import resto.back.vatinvoice.dto.OrderVatInvoiceData;
import resto.back.vatinvoice.dto.VatInvoiceData;
import resto.back.vatinvoice.dto.VatInvoicePrintData;
import resto.back.vatinvoice.dto.VatInvoiceReportData;
import resto.back.vatinvoice.dto.VatInvoiceReportItem;
import resto.back.vatinvoice.model.AbstractVatInvoice;
import resto.back.vatinvoice.model.AbstractVatInvoiceItem;
import resto.back.vatinvoice.model.ConsolidatedVatInvoiceItem;
import resto.back.vatinvoice.model.DetailedVatInvoice;
import resto.back.vatinvoice.model.VatInvoice;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.event.RestoEvent;
import resto.front.customer.Customer;
import resto.front.customer.dao.CustomerDao;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.replication.ServerInstance;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Exposes its static operations as a remote service; every public method is an entry point, and
 * the private ones are helpers that receive data those entry points have already loaded.
 */
@RemoteService(name = "vatinvoice")
public class VatInvoiceService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Генерит consolidated invoice (если нет связанного detailed vat invoice) на указанные заказы,
     * а также дубликаты invoices, ранее привязанных к этим заказам.
     *
     * @param printInvoicePerOrder <code>true</code>, если нужно создать отдельный invoice на каждый заказ
     * @param ordersWithCustomers заказы, на которые нужно сгенерить invoice. Значение - покупатель, на которого нужно
     *                            сгенерить invoice.
     */
    @Op(waitFlush = true)
    @UsesDB(write = true)
    public static VatInvoicePrintData createAndPrintInvoice(@Arg("ordersWithCustomers") @NotNull Map<Guid, Customer> ordersWithCustomers,
                                                            @Arg("invoicePerOrder") boolean printInvoicePerOrder) {
        // Создавать invoice можно только на RMS, но не в chain
        if (ServerInstance.isChain()) {
            // The check runs before any data is read, so a chain server never touches the order
            // tables in this call.
            throw DisplayableException.error(RestoServerErrors.VatInvoiceCreatingAllowedOnlyOnRms);
        }

        Set<Guid> orderIds = ordersWithCustomers.keySet();
        // Orders, sales and payments are all read outside the creating transaction, and the later
        // steps rely on these preloaded collections.
        Collection<OrderPaymentEvent> orders = RestoServiceLocator.get(OrderPaymentEventsDao.class).getByOrderIds(orderIds);
        Collection<ItemSaleEvent> sales = RestoServiceLocator.get(ItemSaleEventsDao.class).getByOrderIds(orderIds);
        Collection<? extends OrderPaymentTransaction> transactions = RestoServiceLocator.get(TransactionsDao.class)
                .getByOrderIds(orderIds);
        // The duplicate set is collected before any new invoice exists, so it holds only invoices
        // that were bound to these orders before this call; newly created invoices never appear
        // among the duplicates.
        Set<Guid> invoiceIds = orders.stream()
                .map(OrderPaymentEvent::getVatInvoiceId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // The query is given parts of the id set and its results come back as one list, so a large
        // set of ids does not have to fit in one IN clause.
        List<VatInvoice> duplicatedInvoices = PropertyUtil.split1(invoiceIds, invoiceIdsPart ->
                TypedCriteria.forClass(VatInvoice.class)
                .add(Entity.ID.isIn(invoiceIdsPart))
                .list()
        );
        // Any order found here already has a detailed invoice, which blocks a consolidated invoice
        // for that order in the transactional step.
        Map<Guid, List<DetailedVatInvoice>> detailedInvoicesByOrderIds = PropertyUtil.split1(orderIds, orderIdsPart ->
                TypedCriteria.forClass(DetailedVatInvoice.class)
                .add(DetailedVatInvoice.ORDER_ID.isIn(orderIdsPart))
                .list()
        ).stream().collect(Collectors.groupingBy(DetailedVatInvoice::getOrderId));
        // Orders with no sales or payments get no map entry; the consumers treat a missing key as
        // nothing to add.
        Map<Guid, List<ItemSaleEvent>> ordersSales = sales.stream().collect(Collectors.groupingBy(ItemSaleEvent::getOrderId));
        Map<Guid, List<OrderPaymentTransaction>> ordersTransactions = transactions.stream()
                .collect(Collectors.groupingBy(OrderPaymentTransaction::getOrderId));

        // Creation of invoices and rebinding of orders happen in one transaction, so a failure,
        // such as an order that already has a detailed invoice in combined mode, rolls back every
        // invoice built in this call.
        List<VatInvoiceData> originalInvoicesData = RestoServiceLocator.get(EntityManager.class).callTransacted(
                () -> createAndPrintConsolidatedInvoices(ordersWithCustomers, printInvoicePerOrder, ordersSales, ordersTransactions,
                detailedInvoicesByOrderIds));
        // Duplicates are built after the transaction, and only from invoices loaded before it.
        List<VatInvoiceData> duplicatedInvoicesData = printExistingConsolidatedInvoices(duplicatedInvoices);

        VatInvoicePrintData result = new VatInvoicePrintData();
        result.setOriginalInvoices(originalInvoicesData);
        result.setDuplicatedInvoices(duplicatedInvoicesData);
        return result;
    }

    /**
     * Печатает дубликаты указанных invoices.
     */
    @Op
    @UsesDB(write = false)
    public static @NotNull VatInvoicePrintData printInvoiceDuplicate(@Arg("invoiceIds") @NotNull Collection<Guid> invoiceIds) {
        // Ids that match no invoice simply drop out, so the result may hold fewer entries than
        // were requested.
        List<VatInvoice> invoices = PropertyUtil.split1(invoiceIds, invoiceIdsPart ->
                TypedCriteria.forClass(VatInvoice.class)
                .add(VatInvoice.ID.isIn(invoiceIdsPart))
                .list()
        );
        List<VatInvoiceData> invoicesData = printExistingConsolidatedInvoices(invoices);
        VatInvoicePrintData vatInvoiceData = new VatInvoicePrintData();
        vatInvoiceData.setDuplicatedInvoices(invoicesData);
        return vatInvoiceData;
    }

    /**
     * Отчет по consolidated и detailed инвойсам по покупателям и подразделениям. Группировка по ставке ндс для
     * consolidated инвойсов опциональна.
     *
     * Считаем, что detailed и consolidated данные не пересекаются - то есть каждый заказ либо включен в detailed
     * invoice, либо - в consolidated.
     */
    @Op
    @UsesDB(write = false)
    public static @NotNull VatInvoiceReportData createInvoicesReport(@Arg("dateFrom") @NotNull Date dateFrom,
                                                                     @Arg("dateTo") @NotNull Date dateTo,
                                                                     @Arg("customers") @Nullable Collection<Guid> customerIds,
                                                                     @Arg("departments") @Nullable Collection<DepartmentEntity> departmentEntities,
                                                                     @Arg("groupByVat") boolean groupByVat) {
        VatInvoiceReportData reportData = new VatInvoiceReportData();
        // A non-null but empty filter means nothing can match, so an empty report is returned
        // before any query runs.
        if ((customerIds != null && customerIds.isEmpty()) || (departmentEntities != null && departmentEntities.isEmpty())) {
            return reportData;
        }

        // Consolidated and detailed invoices are loaded with the same date, customer and
        // department filters.
        List<VatInvoice> invoices = loadInvoices(dateFrom, dateTo, VatInvoice.class, customerIds, departmentEntities);
        // Customers are looked up once per report and keyed by id, for the item builders below.
        Map<Guid, Customer> customers = loadCustomers(invoices);
        // Maps each consolidated invoice id to the ids of the orders bound to it; detailed
        // invoices carry their order id themselves.
        Map<Guid, Collection<Guid>> orders = loadOrdersForConsolidatedInvoices(invoices);

        if (groupByVat) {
            // Grouped mode produces exactly one report item per invoice.
            fillConsolidatedInvoicesReport(reportData, invoices, customers, orders);
        }
        else {
            // в ungroup-отчете у одного инвойса в один момент времени отображается только одна ставка ндс - остальные
            // раскрываются в виде отдельных инвойсов
            fillUngroupConsolidatedInvoicesReport(reportData, invoices, customers, orders);
        }

        // Detailed invoices are loaded and wrapped separately; they never pass through the grouped
        // or ungrouped consolidated builders.
        List<DetailedVatInvoice> detailedVatInvoices = loadInvoices(dateFrom, dateTo, DetailedVatInvoice.class,
                customerIds, departmentEntities);
        reportData.setDetailedItems(wrapDetailedInvoicesToDto(detailedVatInvoices));

        return reportData;
    }

    /**
     * Возвращает заказы указанных смен вместе с данными для vat invoice.
     */
    @Op(waitFlush = true)
    @UsesDB(write = false)
    public static @NotNull Collection<OrderVatInvoiceData> getOrdersWithVatInvoiceData(@Arg("sessions") @NotNull List<Guid> sessions) {
        Collection<OrderVatInvoiceData> result = Lists.newArrayList();
        // Orders come from the given sessions; an order keeps its sales list when it has no
        // invoice, or takes its invoice instead.
        Collection<OrderPaymentEvent> orders = RestoServiceLocator.get(OrderPaymentEventsDao.class).getBySessionIds(sessions);

        // Sales are grouped by order id; an order without sales gets null from this map and
        // carries that into its result entry.
        Map<Guid, List<ItemSaleEvent>> salesMap = RestoServiceLocator.get(DbSaleEventsDao.class).getBySessionIds(sessions).stream()
                .collect(Collectors.groupingBy(ItemSaleEvent::getOrderId));
        Set<Guid> vatInvoiceIds = orders.stream()
                .map(OrderPaymentEvent::getVatInvoiceId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // Indexes the loaded invoices by id so each order can be matched in constant time.
        Map<Guid, VatInvoice> invoicesMap = Maps.newHashMap();
        List<VatInvoice> invoices = PropertyUtil.split1(vatInvoiceIds, vatInvoiceIdsPart ->
                TypedCriteria.forClass(VatInvoice.class)
                .add(VatInvoice.ID.isIn(vatInvoiceIdsPart))
                .list()
        );
        for (VatInvoice invoice : invoices) {
            invoicesMap.put(invoice.getId(), invoice);
        }
        // Every order ends up in exactly one of three cases: no invoice, a loaded invoice, or a
        // failure.
        for (OrderPaymentEvent order : orders) {
            Guid vatInvoiceId = order.getVatInvoiceId();
            if (vatInvoiceId == null) {
                result.add(new OrderVatInvoiceData(order, salesMap.get(order.getOrderId())));
            } else if (invoicesMap.containsKey(vatInvoiceId)) {
                VatInvoice vatInvoice = invoicesMap.get(order.getVatInvoiceId());
                result.add(new OrderVatInvoiceData(order, vatInvoice));
            } else {
                // An order whose invoice id matches no loaded invoice aborts the whole call
                // instead of being silently left out.
                throw RestoException.format("Failed to load VatInvoice[%s] for %s", vatInvoiceId, order);
            }
        }
        return result;
    }

    @UsesDB
    private static List<VatInvoiceData> printExistingConsolidatedInvoices(@NotNull List<VatInvoice> invoices) {
        // Finds the orders bound to each invoice through their VAT invoice id, so an invoice's
        // orders are recovered from the order side.
        List<Guid> invoiceIds = invoices.stream().map(Entity::getId).collect(Collectors.toList());
        List<OrderPaymentEvent> orders = PropertyUtil.split1(invoiceIds, invoiceIdsPart ->
                TypedCriteria.forClass(OrderPaymentEvent.class)
                .add(OrderPaymentEvent.VAT_INVOICE_ID.isIn(invoiceIdsPart))
                .list()
        );
        List<Guid> orderIds = orders.stream().map(OrderPaymentEvent::getOrderId).collect(Collectors.toList());
        Collection<? extends OrderPaymentTransaction> payments = RestoServiceLocator.get(TransactionsDao.class).getByOrderIds(orderIds);
        // Result entries follow the order of the invoices passed in; fillAdditionalData then fills
        // payment types and close dates into each one.
        List<VatInvoiceData> result = invoices.stream().map(VatInvoiceData::new).collect(Collectors.toList());
        fillAdditionalData(result, orders.stream().collect(Collectors.groupingBy(OrderPaymentEvent::getVatInvoiceId)),
                payments.stream().collect(Collectors.groupingBy(OrderPaymentTransaction::getOrderId)));
        return result;
    }

    /**
     * Runs inside the transaction opened by createAndPrintInvoice. It returns data only for
     * invoices created here, never for invoices that were bound earlier.
     */
    @Transactional
    private static List<VatInvoiceData> createAndPrintConsolidatedInvoices(@NotNull Map<Guid, Customer> ordersWithCustomers,
                                                                           boolean printInvoicePerOrder,
                                                                           @NotNull Map<Guid, List<ItemSaleEvent>> orderSales,
                                                                           @NotNull Map<Guid, List<OrderPaymentTransaction>> orderPayments,
                                                                           @NotNull Map<Guid, List<DetailedVatInvoice>> detailedInvoicesByOrderIds) {
        List<VatInvoiceData> invoicesData = Lists.newArrayList();
        // An empty map returns at once, so the department lookup and DAO calls are skipped.
        if (ordersWithCustomers.isEmpty()) {
            return invoicesData;
        }

        // Every invoice created in this call belongs to the current server's RMS department.
        final DepartmentEntity department = ServerInstance.getCurrent().getRmsDepartment();

        Set<OrderPaymentEvent> ordersToPrint = Sets.newHashSet();
        final OrderPaymentEventsDao dao = RestoServiceLocator.get(OrderPaymentEventsDao.class);
        for (Map.Entry<Guid, Customer> entry : ordersWithCustomers.entrySet()) {
            Guid orderId = entry.getKey();
            // The order is read again through the DAO inside the transaction, so the updates below
            // apply to this instance. A missing order throws NullPointerException with this
            // message and rolls the transaction back.
            OrderPaymentEvent order = Objects.requireNonNull(dao.getByOrderId(orderId),
                    String.format("Failed to find OrderPaymentEvent by orderId %s in EM. It may be in closed period.", orderId));
            // Orders already bound to an invoice are left out here; createAndPrintInvoice reports
            // their invoices as duplicates.
            if (order.getVatInvoiceId() == null) {
                if (detailedInvoicesByOrderIds.get(orderId) != null) {
                    String error = String.format("New consolidated invoice cannot be created since detailed invoice(s) already bound to order. "
                                    + "Order: %s, existing invoice(s): %s",
                            order, detailedInvoicesByOrderIds.get(orderId)
                    );
                    // In per-order mode a blocked order is only skipped with a warning. In
                    // combined mode the exception aborts the transaction, and no invoice from this
                    // call survives.
                    if (printInvoicePerOrder) {
                        LOG.warn(error);
                        continue;
                    } else {
                        throw RestoException.format(error);
                    }
                }
                ordersToPrint.add(order);
            }
        }

        Set<VatInvoice> printedInvoices = Sets.newHashSet();
        if (!ordersToPrint.isEmpty()) {
            // Per-order mode creates one invoice for each order, each for the customer mapped to
            // that order.
            if (printInvoicePerOrder) {
                for (OrderPaymentEvent order : ordersToPrint) {
                    Customer customer = ordersWithCustomers.get(order.getOrderId());
                    printedInvoices.add(createConsolidatedInvoice(customer, Lists.newArrayList(order), orderSales, department));
                }
            } else {
                // Combined mode makes one invoice per customer key. For example, orders A and B
                // for customer X and order C for customer Y give two invoices: X with A and B, and
                // Y with C.
                Map<Customer, List<OrderPaymentEvent>> notPrintedOrdersByCustomers = ordersToPrint.stream()
                        .collect(Collectors.groupingBy(order -> ordersWithCustomers.get(order.getOrderId())));
                for (Map.Entry<Customer, List<OrderPaymentEvent>> entry : notPrintedOrdersByCustomers.entrySet()) {
                    printedInvoices.add(createConsolidatedInvoice(entry.getKey(), entry.getValue(), orderSales, department));
                }
            }
        }

        // printedInvoices is a HashSet, so the order of the returned entries does not follow the
        // order of the input orders.
        invoicesData.addAll(printedInvoices.stream().map(VatInvoiceData::new).collect(Collectors.toList()));
        // The grouping by VAT invoice id works only because createConsolidatedInvoice has already
        // set that id on these same order objects. Grouping before creation would find no matching
        // orders for any invoice.
        fillAdditionalData(invoicesData, ordersToPrint.stream().collect(Collectors.groupingBy(OrderPaymentEvent::getVatInvoiceId)),
                orderPayments);

        return invoicesData;
    }

    private static void fillAdditionalData(@NotNull Collection<VatInvoiceData> invoices,
                                           @NotNull Map<Guid, List<OrderPaymentEvent>> invoiceOrders,
                                           @NotNull Map<Guid, List<OrderPaymentTransaction>> orderPayments) {
        // For each invoice, its orders are found by invoice id; then their payments are collected,
        // and payment types and close dates are derived from them.
        for (VatInvoiceData invoiceData : invoices) {
            VatInvoice invoice = invoiceData.getInvoice();
            List<OrderPaymentEvent> orders = invoiceOrders.get(invoice.getId());
            // An invoice with no orders in the map still gets an entry, with empty payment types
            // and dates, plus a warning in the log.
            if (orders == null) {
                orders = Collections.emptyList();
                LOG.warn.format("\u041erders not found for %s", invoice);
            }
            List<OrderPaymentTransaction> invoicePayments = getConsolidatedInvoicePayments(orders, orderPayments);
            // Payment types are collected into a set, so several payments of the same type count
            // once.
            invoiceData.setPaymentTypes(invoicePayments.stream().map(OrderPaymentTransaction::getPaymentType).collect(Collectors.toSet()));
            // Close times are cut to the start of their day and collected into a set. Two orders
            // closed at 10:00 and 18:00 on the same day give one date, and orders with no close
            // time give none.
            invoiceData.setCloseDates(orders.stream()
                    .map(OrderPaymentEvent::getCloseTime)
                    .filter(Objects::nonNull)
                    .map(DateUtils::toStartOfTheDay)
                    .collect(Collectors.toSet()));
        }
    }

    /**
     * Concatenates the payments of the given orders in the order the orders are listed; orders
     * with no entry in the map add nothing.
     */
    private static List<OrderPaymentTransaction> getConsolidatedInvoicePayments(@NotNull List<OrderPaymentEvent> orders,
                                                                                @NotNull Map<Guid, List<OrderPaymentTransaction>> orderPayments) {
        List<OrderPaymentTransaction> result = Lists.newArrayList();
        orders.forEach(order -> {
            if (orderPayments.containsKey(order.getOrderId())) {
                result.addAll(orderPayments.get(order.getOrderId()));
            }
        });
        return result;
    }

    @Transactional
    private static VatInvoice createConsolidatedInvoice(@NotNull Customer customer, @NotNull Collection<OrderPaymentEvent> orders,
                                                        @NotNull Map<Guid, List<ItemSaleEvent>> salesMap,
                                                        @NotNull DepartmentEntity department) {
        // The incoming date is the start of the current day, not an order date, and the invoice
        // records the customer's id.
        VatInvoice invoice = new VatInvoice(Guid.next(), "", DateUtils.toStartOfTheDay(new Date()), customer.getId(),
                department);
        OperationInfo operationInfo = TerminalSessionImpl.getOperationInfo();
        invoice.setCreatedInfo(operationInfo);
        invoice.setModifiedInfo(operationInfo);
        // The earliest order by event date supplies the cash register number (when it has a
        // register), the session number and the order number printed on the invoice.
        OrderPaymentEvent firstOrder = orders.stream().min(Comparator.comparing(RestoEvent::getDate)).orElse(null);
        if (firstOrder != null) {
            if (firstOrder.getCashRegister() != null) {
                invoice.setCashRegisterNumber(firstOrder.getCashRegister().getNumber());
            }
            invoice.setSessionNumber(firstOrder.getSession().getNumber());
            invoice.setOrderNumber(firstOrder.getOrderNum());
        }

        // The document number is generated before the items are built or the invoice is saved.
        invoice.setDocumentNumber(DocumentService.getDocumentNumberManager().generateNew(invoice));
        createConsolidatedVatInvoiceItems(invoice, orders, salesMap);
        // Each order is modified between updating() and update(), which binds it to this invoice.
        // This is the link that later reprints, the report and the session lookup follow back.
        for (OrderPaymentEvent order : orders) {
            order.updating();
            order.setVatInvoiceId(invoice.getId());
            order.update();
        }
        // The invoice is saved after its items are added and its orders are rebound, all within
        // the caller's transaction.
        invoice.save();
        LOG.info(String.format("Original %s was printed for orders: %s", invoice, orders));
        return invoice;
    }

    @Transactional
    private static void createConsolidatedVatInvoiceItems(@NotNull VatInvoice invoice, @NotNull Collection<OrderPaymentEvent> orders,
                                                          @NotNull Map<Guid, List<ItemSaleEvent>> salesMap) {
        // One item is kept per tax category. Sales whose category is missing or whose VAT rate
        // disagrees go into a single shared fallback item instead.
        Map<TaxCategory, ConsolidatedVatInvoiceItem> itemsMap = Maps.newHashMap();
        ConsolidatedVatInvoiceItem withoutCategoryItem = null;
        // Category items are numbered from 1 in the order their category is first seen across all
        // orders.
        int num = 1;
        for (OrderPaymentEvent order : orders) {
            List<ItemSaleEvent> sales = salesMap.get(order.getOrderId());
            // An order with no sales list is logged and skipped, so it adds nothing to the
            // invoice, yet it is still bound to the invoice by the caller.
            if (sales == null) {
                LOG.warn.format("Sales not found for %s", order);
                continue;
            }
            for (ItemSaleEvent sale : salesMap.get(order.getOrderId())) {
                // удаленные продажи не учитываем при составлении счета-фактуры
                if (sale.getDeletedWithWriteoff() != DishDeletionStatus.NOT_DELETED) {
                    continue;
                }
                ConsolidatedVatInvoiceItem item;
                // The sale's own tax category takes priority; the dish's category is used only
                // when the sale has none.
                TaxCategory taxCategory = sale.getTaxCategory() == null ? sale.getDishInfo().getTaxCategory() : sale.getTaxCategory();
                // A category counts only when its VAT percent equals the sale's VAT percent. For
                // example, a 20% category on a sale recorded at 10% sends that sale to the
                // fallback item.
                if (taxCategory == null || !DecimalUtils.areEqual(taxCategory.getVatPercent(), sale.getNdsPercent())) {
                    if (withoutCategoryItem == null) {
                        // The fallback item is created lazily with a provisional number of -1 and
                        // no tax category. It is not added to the invoice here; the end of the
                        // method numbers it and adds it.
                        withoutCategoryItem = new ConsolidatedVatInvoiceItem(Guid.next(), -1,
                                LocalizationUtil.getMessage(RestoServerResources.VAT_INVOICE_NO_TAX_CATEGORY),
                                null);
                    }
                    item = withoutCategoryItem;
                    LOG.info(String.format("Unable to get TaxCategory for %s: %s", sale,
                                            taxCategory == null
                                            ? String.format("no TaxCategory for %s", sale.getDishInfo())
                                            : String.format("%s vat percent %s does not match to sale vat percent %s", taxCategory,
                                                    taxCategory.getVatPercent(), sale.getNdsPercent())));
                } else {
                    if (itemsMap.containsKey(taxCategory)) {
                        item = itemsMap.get(taxCategory);
                    } else {
                        // A new category item takes the next number, is added to the invoice at
                        // once and takes its VAT percent from the category.
                        item = new ConsolidatedVatInvoiceItem(Guid.next(), num++, taxCategory.getName(), taxCategory);
                        invoice.addItem(item);
                        item.setVatPercent(taxCategory.getVatPercent());
                        itemsMap.put(taxCategory, item);
                    }
                }
                // The discounted dish sum includes VAT, so the net sum subtracts the VAT amount.
                // For example, a dish sum of 120 with VAT of 20 adds 100 to the sum and 120 to the
                // sum with VAT.
                BigDecimal sum = sale.getDishDiscountSum().subtract(sale.getNdsSum());
                BigDecimal sumWithVat = sale.getDishDiscountSum();
                // The running totals start unset on a new item and go through
                // DecimalUtils.guardNulls before each addition.
                item.setSum(DecimalUtils.guardNulls(item.getSum()).add(sum));
                item.setSumWithVat(DecimalUtils.guardNulls(item.getSumWithVat()).add(sumWithVat));
            }
        }
        // The fallback item is numbered after the last category item and added last. For example,
        // categories A and B plus one mismatched sale give A=1, B=2 and the fallback item 3.
        if (withoutCategoryItem != null) {
            withoutCategoryItem.setNum(num);
            invoice.addItem(withoutCategoryItem);
        }
    }

    /**
     * Builds exactly one report item per consolidated invoice, carrying its customer and the ids
     * of its bound orders.
     */
    private static void fillConsolidatedInvoicesReport(@NotNull VatInvoiceReportData reportData,
                                                       @NotNull Iterable<VatInvoice> invoices,
                                                       @NotNull Map<Guid, Customer> customers,
                                                       @NotNull Map<Guid, Collection<Guid>> orders) {
        for (VatInvoice invoice : invoices) {
            // An invoice with no bound orders is still reported, with an empty order list and a
            // warning in the log.
            Collection<Guid> orderIds = orders.get(invoice.getId());
            if (orderIds == null) {
                orderIds = Collections.emptyList();
                LOG.warn.format("\u041erders not found for %s", invoice);
            }
            VatInvoiceReportItem item = new VatInvoiceReportItem(
                    invoice,
                    customers.get(invoice.getCustomerId()),
                    orderIds
            );
            reportData.getItems().add(item);
        }
    }

    /**
     * Splits each invoice into one report item per formatted VAT percentage. An invoice with items
     * at 10% and 20% yields two report items that share its number, date, customer and order ids.
     */
    private static void fillUngroupConsolidatedInvoicesReport(@NotNull VatInvoiceReportData reportData,
                                                              @NotNull Iterable<VatInvoice> invoices,
                                                              @NotNull Map<Guid, Customer> customers,
                                                              @NotNull Map<Guid, Collection<Guid>> orders) {
        for (VatInvoice invoice : invoices) {
            // Items are grouped by the formatted percentage text rather than the raw value, so
            // rates that format to the same string land in one report item.
            Map<String, List<ConsolidatedVatInvoiceItem>> grouped = invoice.getItems().stream().collect(Collectors.groupingBy(
                    x -> VatInvoiceReportItem.formatVatPercentage(x.getVatPercent())
            ));
            Collection<Guid> orderIds = orders.get(invoice.getId());
            if (orderIds == null) {
                orderIds = Collections.emptyList();
                LOG.warn.format("\u041erders not found for %s", invoice);
            }
            for (Map.Entry<String, List<ConsolidatedVatInvoiceItem>> entry : grouped.entrySet()) {
                VatInvoiceReportItem item = new VatInvoiceReportItem(
                        invoice.getDateIncoming(),
                        customers.get(invoice.getCustomerId()),
                        invoice.getDepartment(),
                        invoice.getDocumentNumber(),
                        invoice.getId(),
                        entry.getKey(),
                        entry.getValue(),
                        orderIds
                );
                reportData.getItems().add(item);
            }
        }
    }

    @NotNull
    private static <T extends AbstractVatInvoice<? extends AbstractVatInvoiceItem>> List<T> loadInvoices(
            @NotNull Date dateFrom, @NotNull Date dateTo, @NotNull Class<T> vatInvoiceClass,
            @Nullable Collection<Guid> customerIds, @Nullable Collection<DepartmentEntity> departmentEntities) {
        // Both filters are split into parts and each pair of parts is queried, limited to business
        // days from dateFrom to dateTo. Customer id is passed as the key the split uses for these
        // invoices.
        return PropertyUtil.split2(departmentEntities, customerIds,
                AbstractVatInvoice::getCustomerId, (departmentsPart, customerIdsPart) ->
                TypedCriteria.forClass(vatInvoiceClass)
                        .add(AbstractDocument.DATE_INCOMING.satisfies(DateUtils.getBizDaysCriteria(dateFrom, dateTo)))
                        .add(AbstractVatInvoice.DEPARTMENT.isIn(departmentsPart))
                        .add(AbstractVatInvoice.CUSTOMER_ID.isIn(customerIdsPart))
                        .list()
        );
    }

    @NotNull
    private static Map<Guid, Customer> loadCustomers(@NotNull Collection<? extends AbstractVatInvoice<? extends AbstractVatInvoiceItem>> invoices) {
        CustomerDao customerDao = RestoServiceLocator.get(CustomerDao.class);

        // grouping by id is not needed as it is unique by itself
        Map<Guid, Customer> customers = Maps.newHashMap();

        // Invoices often share a customer, so this list can hold the same id many times; the map
        // keeps one entry per customer.
        List<Guid> customerIds = invoices.stream().map(AbstractVatInvoice::getCustomerId)
                .collect(Collectors.toList());
        // Invoices whose customer is not returned here get null from the map, and report items are
        // built with that null customer.
        final List<Customer> customerList = customerDao.getCustomersByIds(customerIds);
        for (Customer customer : customerList) {
            customers.put(customer.getId(), customer);
        }

        return customers;
    }

    @NotNull
    private static Map<Guid, Collection<Guid>> loadOrdersForConsolidatedInvoices(@NotNull Collection<VatInvoice> vatInvoices) {
        Collection<Guid> vatInvoiceIds = EntityUtil.getEntitiesIds(vatInvoices);
        // Only two columns, invoice id and order id, are read from the order table, and full order
        // objects are never loaded.
        List<CriteriaResult> criteriaResults = PropertyUtil.split1(vatInvoiceIds, vatInvoiceIdsPart -> {
            Criteria criteria = HibernateSession.get().createCriteria(OrderPaymentEvent.class)
                    .add(OrderPaymentEvent.VAT_INVOICE_ID.isIn(vatInvoiceIdsPart));
            ProjectionBuilder builder = new ProjectionBuilder()
                    .append(OrderPaymentEvent.VAT_INVOICE_ID.typedValue())
                    .append(OrderPaymentEvent.ORDER_ID.typedValue());
            return builder.buildAndList(criteria);
        });

        Map<Guid, Collection<Guid>> orderIds = new HashMap<>();
        for (CriteriaResult row : criteriaResults) {
            Guid vatInvoiceId = row.get(OrderPaymentEvent.VAT_INVOICE_ID.typedValue());
            Guid orderId = row.get(OrderPaymentEvent.ORDER_ID.typedValue());
            // Order ids are kept in a set per invoice, so a repeated row adds no duplicate.
            orderIds.computeIfAbsent(vatInvoiceId, v -> new HashSet<>()).add(orderId);
        }
        return orderIds;
    }

    /**
     * Builds one report item per detailed invoice, with its customer and a storno flag taken from
     * the invoice or its order.
     */
    private static List<DetailedVatInvoiceReportItem> wrapDetailedInvoicesToDto(@NotNull Collection<DetailedVatInvoice> invoices) {
        final Map<Guid, Customer> customersByIds = loadCustomers(invoices);
        final Set<Guid> orderIds = invoices.stream()
                .map(DetailedVatInvoice::getOrderId)
                .collect(Collectors.toSet());
        // Collectors.toMap throws IllegalStateException if two returned events share an order id,
        // so each order id must appear only once among them.
        final Map<Guid, OrderPaymentEvent> ordersByIds = RestoServiceLocator.get(OrderPaymentEventsDao.class).getByOrderIds(orderIds).stream()
                .collect(Collectors.toMap(OrderPaymentEvent::getOrderId, Function.identity()));
        // An invoice counts as storned when it is storned itself, when its order cannot be found
        // (which is logged as an error), or when its order is storned.
        final Predicate<DetailedVatInvoice> isInvoiceStorned = detailedVatInvoice -> {
            if (detailedVatInvoice.isStorned()) {
                return true;
            } else {
                final OrderPaymentEvent ope = ordersByIds.get(detailedVatInvoice.getOrderId());
                if (ope == null) {
                    LOG.error.format("DetailedVatInvoice refers to non-existing OrderPaymentEvent. " +
                            "Invoice will be marked as storned. VatInvoice: %s, order id: %s",
                            detailedVatInvoice, detailedVatInvoice.getOrderId());
                    return true;
                } else {
                    return ope.isStorned();
                }
            }
        };

        return invoices.stream()
                .map(detailedInvoice -> new DetailedVatInvoiceReportItem(detailedInvoice,
                        customersByIds.get(detailedInvoice.getCustomerId()),
                        isInvoiceStorned.test(detailedInvoice)))
                .collect(Collectors.toList());
    }
}
