/*
 * Generates synthetic sales for one department across a date range. generateSales builds a context
 * and makes sure a Department has a section with a group. For each day it then creates and saves a
 * close-session event and fills it with the requested number of orders, each holding the requested
 * number of one-unit dishes and a single cash payment. It then runs session write-off processing
 * for that day. Users, products, payment types and accounts are picked at random through
 * RandomEntityChooser, so they must already exist or the strict pickers throw.
 * assignOrderCustomers is a separate step that spreads customers created within a date window over
 * given orders in rotation.
 */
package resto.replication.importer.generator;

import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.RandomUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountStoreFilter;
import resto.back.accounting.CashOrderTransaction;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ClosedSessionStatus;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.store.Product;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.config.CookingPlaceType;
import resto.config.Group;
import resto.config.GroupServiceMode;
import resto.config.RestaurantSection;
import resto.config.Table;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.front.CafeSessionProperties;
import resto.front.User;
import resto.front.customer.Customer;
import resto.front.order.OrderItem;
import resto.front.payment.CashPaymentType;
import resto.front.processing.DocumentProcessingState;
import resto.front.processing.SessionWriteoffHelper;
import resto.index.BoundedInterval;
import resto.rpc.RemoteService;
import resto.salesdata.CafeSessionSalesData;
import resto.salesdata.OrderSalesData;
import resto.utils.DateUtils;

@RemoteService(name = "generateSales")
public class TestSalesGeneratorService {

    /**
     * Both interval ends count as whole days because the loop runs while localDate is not after
     * end; from the 1st to the 3rd it yields three sessions, matching the capacity of 1 plus the
     * days between. The returned list holds one CafeSessionSalesData per day.
     */
    public static List<CafeSessionSalesData> generateSales(@NotNull String salePointID, @NotNull BoundedInterval<Date> dateInterval, int salesPerDay, int dishesPerCheque) {
        DepartmentEntity department = CorporationService.getDepartmentById(salePointID);

        PeriodSalesGenerationContext salesGenerationContext = new PeriodSalesGenerationContext(department, salesPerDay, dishesPerCheque);

        // Runs before the day loop so each generated order can read the department's section when
        // the department is a Department.
        checkAndPrepare(salesGenerationContext);

        LocalDate localDate = DateUtils.toLocalDate(dateInterval.getFrom());
        LocalDate end = DateUtils.toLocalDate(dateInterval.getTo());
        List<CafeSessionSalesData> sessions = new ArrayList<>(1 + DateUtils.getDaysBetween(dateInterval.getFrom(), dateInterval.getTo()));
        while (localDate.compareTo(end) <= 0) {
            generateOperationDaySales(localDate, sessions, salesGenerationContext);

            // можно здесь валилдировать
            for (CafeSessionSalesData session : sessions) {
                // The list holds every session generated so far, so sessions from earlier days are
                // validated again on each day's pass.
                session.validate();
            }

            // можно здесь генерировать отчеты и что-то еще анализировать
            for (CafeSessionSalesData session : sessions) {
                // Closed-session handling runs over the whole list on each day, earlier days
                // included.
                SessionWriteoffHelper.processSessionClosed(session.getSessionEvent());
            }
            localDate = localDate.plusDays(1);
        }

        return sessions;
    }

    /**
     * A null list is ignored. Customers are the non-deleted ones whose creation date lies in
     * [dateFrom, dateTo), loaded inside a Hibernate session run by the executor.
     */
    public static void assignOrderCustomers(@Nullable List<OrderPaymentEvent> orders, final Date dateFrom, final Date dateTo) {
        if (orders == null) return;

        // получаем пирамидку клиентов
        List<Customer> customers = RestoServiceLocator.get(RestoExecutor.class).execUnsafe(() -> HibernateSession.exec(() -> {
            return TypedCriteria.forClass(Customer.class).add(Customer.DELETED.isEqualTo(false))
                    .add(Customer.DATE_CREATED.greaterOrEquals(dateFrom))
                    .add(Customer.DATE_CREATED.lessThan(dateTo))
                    .list();
        }));

        // The rotation below needs at least one customer, so an empty window stops here with an
        // exception.
        if (customers.isEmpty()) {
            throw RestoException.format("There're no customers created during interval [%tF; %tF). Use generateCustomers.jsp to create them.", dateFrom, dateTo);
        }

        // пробегаемся по клиентам

        int ordersCount = orders.size();
        // j cycles through the customers: with 3 customers and 5 orders, the orders get customers
        // 0, 1, 2, 0, 1. The wrap is checked after the increment, so j never reaches
        // customers.size().
        int j = 0;
        for (int i = 0; i < ordersCount; i++) {
            Customer customer = customers.get(j++);
            if (j >= customers.size()) {
                j = 0;
            }

            OrderPaymentEvent ope = orders.get(i);
            ope.addCustomerIfNecessary(customer.getId(), true);
        }
    }

    /**
     * Only a Department is prepared, and any other DepartmentEntity passes through unchanged. A
     * random existing Group is reused, or a new table-service Group is built when none exists.
     */
    private static void checkAndPrepare(PeriodSalesGenerationContext salesGenerationContext) {
        if (!(salesGenerationContext.getDepartment() instanceof Department)) {
            return;
        }

        Department department = (Department) salesGenerationContext.getDepartment();
        Group group = RandomEntityChooser.getRandomEntityIfExists(Group.class);
        if (group == null) {
            group = new Group(Guid.next(), GroupServiceMode.TABLE_SERVICE);
        }
        // Without a section, a new section in that group gets numbered tables and is updated
        // before it is set on the department, and then the department is updated. An existing
        // section that has no group only gets the group assigned.
        if (department.getSection() == null) {
            RestaurantSection section = new RestaurantSection(Guid.next(), "Сгенерированная секция", group);
            group.addRestorauntSection(section);
            // The bound RandomUtils.nextInt(0, 10) is drawn again on every check, so the table
            // count is random and may be zero; tables are numbered from 1.
            for (int i = 1; i <= RandomUtils.nextInt(0, 10); i++) {
                section.addTable(new Table(Guid.next(), "стол №" + i, i));
            }
            section.update();
            department.setSection(section);
            department.update();
        } else if (department.getSection().getGroup() == null) {
            department.getSection().setGroup(group);
        }
    }

    /**
     * The session opens on the given day and closes at the start of the next day, with status
     * UNACCEPTED and cash register number 1. The event is saved with these values before it is
     * returned.
     */
    private static CloseSessionEvent createCloseSessionEvent(LocalDate date, PeriodSalesGenerationContext salesGenerationContext) {
        Group group = RandomEntityChooser.getRandomEntityIfExists(Group.class);
        if (group == null) {
            group = new Group(Guid.next(), GroupServiceMode.TABLE_SERVICE);
        }

        Date operDate = DateUtils.toDate(date);
        CloseSessionEvent result = new CloseSessionEvent(
                operDate,
                RandomEntityChooser.getRandomEntity(User.class),
                null,
                new CafeSessionProperties(
                        group,
                        Guid.next(),
                        0
                )
        );
        result.setDate(operDate);
        result.setManager(RandomEntityChooser.getRandomEntity(User.class));
        result.setResponsibleUser(RandomEntityChooser.getRandomEntity(User.class));
        result.setOpenDate(operDate);
        result.setSessionStatus(ClosedSessionStatus.UNACCEPTED);
        result.setCloseDate(DateUtils.toDate(date.plusDays(1)));
        result.setCashRegNumber(1);

        result.setDepartment(salesGenerationContext.getDepartment());

        result.save();
        return result;
    }

    /**
     * After createCloseSessionEvent has saved the event, several of its fields are set again: the
     * accept date and close date become the next day, and the responsible user and manager are
     * drawn again at random.
     */
    private static void generateOperationDaySales(LocalDate date, List<CafeSessionSalesData> sessions, PeriodSalesGenerationContext salesGenerationContext) {
        CloseSessionEvent closeSessionEvent = createCloseSessionEvent(date, salesGenerationContext);
        closeSessionEvent.setDate(DateUtils.toDate(date));
        closeSessionEvent.setAcceptDate(DateUtils.toDate(date.plusDays(1)));
        closeSessionEvent.setCloseDate(closeSessionEvent.getAcceptDate());
        closeSessionEvent.setSessionStatus(ClosedSessionStatus.UNACCEPTED);
        closeSessionEvent.setDepartment(salesGenerationContext.getDepartment());
        closeSessionEvent.setResponsibleUser(RandomEntityChooser.getRandomEntity(User.class));
        closeSessionEvent.setManager(RandomEntityChooser.getRandomEntity(User.class));

        // The session data joins the shared list first, and its orders are appended as they are
        // generated. recomputeAggregatedSums runs once after the loop so the totals cover every
        // order.
        CafeSessionSalesData sessionSales = new CafeSessionSalesData(closeSessionEvent, new ArrayList<OrderSalesData>());
        sessions.add(sessionSales);

        // Each order's payment event and its item events are queued on one write-off state, which
        // is processed once at the end of the day.
        DocumentProcessingState processingState = new DocumentProcessingState();
        Multimap<OrderPaymentEvent, ItemSaleEvent> saleOrderMap = ArrayListMultimap.create();
        for (int i = 0; i < salesGenerationContext.getSalesPerDay(); i++) {
            OrderSalesData orderSalesData = generateOrderSalesData(sessionSales, salesGenerationContext);
            sessionSales.getOrders().add(orderSalesData);

            saleOrderMap.putAll(orderSalesData.getPaymentEvent(), orderSalesData.getItems());
            processingState.sessionWriteoff().add(orderSalesData.getPaymentEvent());
            orderSalesData.getItems().forEach(e -> processingState.sessionWriteoff().add(e));
        }
        sessionSales.recomputeAggregatedSums();

        processingState.sessionWriteoff().process();
    }

    /**
     * Each order is a saved non-banquet payment event dated at the session close date, with two
     * guests, order number 0, a random cashier and a random waiter. The department's section is
     * attached when the department is a Department.
     */
    private static OrderSalesData generateOrderSalesData(CafeSessionSalesData cafeSessionSalesData, PeriodSalesGenerationContext salesGenerationContext) {
        User cashier = RandomEntityChooser.getRandomEntity(User.class);
        User waiter = RandomEntityChooser.getRandomEntity(User.class);

        CloseSessionEvent sessionEvent = cafeSessionSalesData.getSessionEvent();

        OrderPaymentEvent paymentEvent = new OrderPaymentEvent(Guid.next(), Guid.next(), sessionEvent.getCloseDate());
        paymentEvent.setSession(sessionEvent.getSession());
        paymentEvent.setBanquet(false);
        paymentEvent.setChangeSum(BigDecimal.ZERO);
        paymentEvent.setCloseTime(paymentEvent.getDate());
        paymentEvent.setNumGuests(2);
        paymentEvent.setOpenTime(sessionEvent.getOpenDate());
        paymentEvent.setOrderNum(0);
        paymentEvent.setDepartment(sessionEvent.getDepartment());
        paymentEvent.setUser(cashier);
        paymentEvent.setCashier(cashier);
        paymentEvent.setWaiter(waiter);
        paymentEvent.setTableNum("");
        if (salesGenerationContext.getDepartment() instanceof Department)
            paymentEvent.setRestaurantSection(((Department)salesGenerationContext.getDepartment()).getSection());
        paymentEvent.save();
        OrderSalesData orderSalesData = new OrderSalesData(paymentEvent, Lists.newArrayList(), Lists.newArrayList(), Lists.newArrayList(), Lists.newArrayList());

        BigDecimal checkSum = BigDecimal.ZERO;
        // Every dish is a random product sold in amount one at the department's sale price with no
        // discount, so its sum equals the price and its discounted sum equals its sum; prices of
        // 100 and 250 give a check sum of 350.
        for (int i =0; i < salesGenerationContext.getDishesPerCheque(); i++) {
            Product product = RandomEntityChooser.getRandomEntity(Product.class);
            // A product with no cooking place type gets a random one, which requires at least one
            // CookingPlaceType to exist.
            if (product.getCookingPlaceType() == null) {
                product.setPlaceType(RandomEntityChooser.getRandomEntity(CookingPlaceType.class));
            }
            OrderItem item = new OrderItem(Guid.next(), product, null);
            item.setAmount(BigDecimal.ONE);

            ItemSaleEvent itemSaleEvent = new ItemSaleEvent(paymentEvent, item, false, false);
            // A line sold in a positive amount for a positive sum is no purchase at the cash desk (one is
            // paid out of it to a supplier, its sum negative), even of a product that may be bought there.
            itemSaleEvent.setBoughtFromCashdesk(false);

            itemSaleEvent.setDishAmount(BigDecimal.ONE);
            itemSaleEvent.setDishPrice(product.getSalePrice(salesGenerationContext.getDepartment()));
            itemSaleEvent.setDishSum(itemSaleEvent.getDishPrice().multiply(itemSaleEvent.getDishAmount()));
            itemSaleEvent.setDiscount(BigDecimal.ZERO);
            itemSaleEvent.setDishDiscountSum(itemSaleEvent.getDishSum());
            checkSum = checkSum.add(itemSaleEvent.getDishSum());
            itemSaleEvent.setDepartment(salesGenerationContext.getDepartment());
            itemSaleEvent.setProcessed(true);

            orderSalesData.getItems().add(itemSaleEvent);
            itemSaleEvent.save();
        }
        // The whole check sum is paid in one cash transaction, with a random cash payment type and
        // a random account that passes AccountStoreFilter(false). The raw Predicate cast lets that
        // filter fit the generic parameter.
        OrderPaymentTransaction orderPaymentTransaction = new CashOrderTransaction(
                RandomEntityChooser.getRandomEntity(CashPaymentType.class),
                checkSum,
                paymentEvent,
                RandomEntityChooser.getRandomEntity(Account.class, (Predicate) new AccountStoreFilter(false))
        );
        orderPaymentTransaction.save();
        orderSalesData.getPayments().add(orderPaymentTransaction);

        return orderSalesData;
    }

}
