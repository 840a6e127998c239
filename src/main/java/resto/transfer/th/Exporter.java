/*
 * Exports one point of sale's sessions and paid orders over a date interval into a new numbered
 * text file in a given directory. It loads the sessions that overlap the interval from the
 * database, then the orders, item sales and payment transactions of those sessions. Sessions and
 * orders become operations held in date order, and goods, discounts and payments are grouped by
 * order id. The file gets a header followed by one line per operation, and each order operation is
 * followed directly by its goods, discount and payment lines. The session number set on the
 * exporter is stamped on every operation, so it has to be set before export is called.
 */
package resto.transfer.th;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.jetbrains.annotations.NotNull;

import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.config.PointOfSale;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.PropertyValuesAllowedRaw;
import resto.db.hibernate.TypedCriteria;
import resto.index.BoundedInterval;
import resto.replication.ServerInstance;
import resto.replication.dao.ReplicationDao;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;
import resto.utils.math.Decimal;

/**
 * Класс выгрузки данных торгового объекта
 */
public class Exporter {

    /** Логгер */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Свойство SESSION_ID события оплаты заказа */
    private static final PropertyValuesAllowedRaw<Guid> OPE_SESSION_ID = PropertyValuesAllowedRaw.ofLegacy(OrderPaymentEvent.SESSION_ID);
    /** Свойство SESSION_ID события продажи позиции */
    private static final PropertyValuesAllowedRaw<Guid> ISE_SESSION_ID = PropertyValuesAllowedRaw.ofLegacy(ItemSaleEvent.SESSION_ID);

    /** Торговый объект */
    private final PointOfSale pointOfSale;
    /** Интервал выгрузки */
    private final BoundedInterval<Date> interval;
    /** Путь */
    private final File directory;
    /** Номер сессии */
    private int sessionNum = 1;

    /** Префикс файла для выгрузки */
    public static final String FILE_PREFIX = "fl";

    /**
     * Конструктор
     * @param pointOfSale торговый объект
     * @param interval интервал выгрузки
     * @param directory корневая папка
     */
    public Exporter(PointOfSale pointOfSale, BoundedInterval<Date> interval, File directory) {
        this.pointOfSale = pointOfSale;
        this.interval = interval;
        this.directory = directory;
    }

    /**
     * Выгрузка данных торгового объекта
     * @return выгруженный файл
     * @throws FileNotFoundException
     */
    public File export() throws FileNotFoundException {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Exporting data for POS %s for %s in %s",
                    pointOfSale, interval, directory.getAbsolutePath()));
        }
        // A missing directory is created together with any missing parents. If the path is not a
        // directory and cannot be created, export stops with the exception built by
        // Exceptions.illegalArgument before anything is loaded.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw Exceptions.illegalArgument(
                    "Directory %s doesn't exist and can't be created", directory.getAbsolutePath());
        }

        // Operations are ordered by date ascending with null dates last, and ties are broken by
        // the operation's type order. Distinct operations with the same date and type order are
        // all kept, in an arbitrary but consistent order.
        final SortedSet<Operation> operations = Sets.newTreeSet(
                Ordering.natural().nullsLast().onResultOf(Operation.dateFunction()).
                        compound(Ordering.natural().onResultOf(Operation.typeOrderFunction())).
                        compound(Ordering.arbitrary()));
        
        // Sessions are indexed by session id, and Guava's uniqueIndex throws
        // IllegalArgumentException if two sessions share an id. The key set of this map is the
        // session filter for every later query.
        final Map<Guid, CloseSessionEvent> sessions = Maps.uniqueIndex(
                loadSessions(),
                e -> e.getSessionId()
        );

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("%d sessions loaded.", sessions.size()));
        }

        // Each session contributes two operations, one from each session function, so N sessions
        // add 2N entries before any orders are added.
        operations.addAll(Collections2.transform(sessions.values(), Operation.fromSessionFunction()));
        operations.addAll(Collections2.transform(sessions.values(), Operation.fromSessionToOT13Function()));

        // Orders and their properties
        final Collection<OrderPaymentEvent> orders = loadOrderPaymentEvents(sessions.keySet());
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("%d orders loaded.", orders.size()));
        }

        // Sales and payment transactions are limited to the same orders as above through the
        // shared order-criteria subquery.
        final Collection<ItemSaleEvent> sales = loadSales(sessions.keySet());
        final Collection<OrderPaymentTransaction> transactions = loadPaymentTransactions(sessions.keySet());

        // The order function receives the whole session map along with each order.
        operations.addAll(Collections2.transform(orders, Operation.fromOrderFunction(sessions)));

        // Every operation gets the same session number, which is 1 unless setSessionNum was called
        // earlier. This loop has to run after every operation has been added.
        for (final Operation operation : operations) {
            operation.setThSessionNum(getSessionNum());
        }

        // Goods, payments and discounts are keyed by order id so that each can be written right
        // after its order's operation line.
        final Multimap<Guid, Good> goods = transformSalesToGoods(sales);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("%d sale items loaded.", goods.size()));
        }

        final Multimap<Guid, Payment> payments = transformTransactionsToPayments(transactions);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("%d payment items loaded.", payments.size()));
        }

        final Multimap<Guid, Discount> discounts = getDiscounts(orders);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("%d discount items loaded.", discounts.size()));
        }

        // FileNotFoundException from opening the stream propagates to the caller. The writer is
        // closed in the finally block even when a record fails to format.
        final File file = getNewFile();
        final PrintWriter writer = new PrintWriter(new FileOutputStream(file));
        try {
            createHeader().write(writer);

            for (Operation operation : operations) {
                // Because the set is sorted by date with nulls last, the loop stops at the first
                // operation that has no date or lies outside the interval. Every operation after
                // that one is left out of the file as well.
                if (operation.getDate() == null || !interval.contains(operation.getDate())) {
                    break;
                }

                writer.println(operation.formatRecord());

                // Only order operations carry an order id, so session operations write a single
                // line. Sub-items follow in a fixed order: goods, then the discount, then
                // payments.
                Guid orderId = operation.getOrderId();
                if (orderId != null) {
                    writeSubItems(writer, goods, orderId);
                    writeSubItems(writer, discounts, orderId);
                    writeSubItems(writer, payments, orderId);
                }
            }
        } finally {
            writer.close();
        }
        if (writer.checkError()) {
            throw Exceptions.illegalState("Failed to write export file %s", file.getAbsolutePath());
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Data for POS %s for %s in %s exported successfully.",
                    pointOfSale, interval, directory.getAbsolutePath()));
        }

        return file;
    }

    /** Создание заголовков выгрузки */
    private Header createHeader() {
        // The sender is the cash register number. The recipient is the literal "chain" on a chain
        // server and the RMS department id otherwise. The header time is the moment of export, not
        // a point in the interval.
        return new Header(
                LocalDateTime.now(),
                pointOfSale.getCashRegister().getNumberFormatted(),
                (ServerInstance.isChain()) ? "chain"
                        : RestoServiceLocator.get(ReplicationDao.class).getRmsDepartment().getDepartmentId(),
                pointOfSale.getName()
        );
    }

    /** Запись данных */
    private static void writeSubItems(PrintWriter writer, Multimap<Guid, ? extends Record> items, Guid orderId) {
        // For an order with no items of this kind, the multimap yields an empty collection, so
        // nothing is written.
        Collection<? extends Record> hierarchicalItems = items.get(orderId);
        if (hierarchicalItems != null) {
            for (Record item : hierarchicalItems) {
                writer.println(item.formatRecord());
            }
        }
    }

    /** Создание нового файла для выгрузки */
    private File getNewFile() {
        // Existing names that start with the prefix are listed case-insensitively, but the check
        // below compares exact names.
        final List<String> files = Arrays.asList(
                directory.list(new PrefixFileFilter(FILE_PREFIX, IOCase.INSENSITIVE))
        );
        String name;
        // Picks the lowest free number: with fl1 and fl2 present the new file is fl3, and with
        // only fl2 present it is fl1.
        for (int i = 1; ; i++) {
            name = FILE_PREFIX + i;
            if (!files.contains(name)) {
                break;
            }
        }
        return new File(directory, name);
    }

    /** Расчет скидок по платежам */
    private static Multimap<Guid, Discount> getDiscounts(Collection<OrderPaymentEvent> orders) {
        // Orders without a discount produce no entry. Otherwise the discount is the order sum
        // minus the sum after discount; for example, 100.00 minus 85.00 gives 15.00. There is at
        // most one entry per order.
        final Multimap<Guid, Discount> result = ArrayListMultimap.create();
        for (final OrderPaymentEvent order : orders) {
            if (order.getDiscount() != null) {
                result.put(
                        order.getOrderId(),
                        new Discount(order.getOrderSum().subtract(order.getOrderSumAfterDiscount()))
                );
            }
        }
        return result;
    }

    /** Чтение сессий */
    private Collection<CloseSessionEvent> loadSessions() {
        // Selects this point of sale's sessions that overlap the interval. A session qualifies if
        // it opened before the interval end and either closed at or after the interval start or is
        // still open with no close date.
        return TypedCriteria.forClass(CloseSessionEvent.class)
                .add(CloseSessionEvent.POINT_OF_SALE.isEqualTo(pointOfSale))
                .add(HibernateUtil.or(
                        CloseSessionEvent.CLOSE_DATE.
                                greaterOrEquals(interval.getFrom()),
                        CloseSessionEvent.CLOSE_DATE.isNull()))
                .add(CloseSessionEvent.DATE.lessThan(interval.getTo()))
                .list();
    }

    /** Чтение данных об оплатах */
    private Collection<OrderPaymentEvent> loadOrderPaymentEvents(Collection<Guid> sessions) {
        // Uses the same criteria as the order id subquery, so the orders written are the same
        // orders whose sales and payments are loaded.
        return TypedCriteria.forClass(OrderPaymentEvent.class).addAll(getOrderCriterions(sessions)).list();
    }

    /** Критерии отбора выгружаемых заказов */
    @NotNull
    private Criterion[] getOrderCriterions(Collection<Guid> sessions) {
        // An order is exported when all of the following hold: it belongs to a loaded session, its
        // close time falls between the interval bounds as checked by betweenIncludingLower, and
        // its sum after discount is not zero. It must also not be storned, and a null storned flag
        // counts as not storned.
        List<Criterion> criterions = Lists.newArrayList(
                OPE_SESSION_ID.isIn(sessions),
                OrderPaymentEvent.CLOSE_TIME.betweenIncludingLower(interval.getFrom(), interval.getTo()),
                OrderPaymentEvent.SUM_AFTER_DISCOUNT.isNotEqualTo(BigDecimal.ZERO),
                HibernateUtil.or(OrderPaymentEvent.STORNED.isEqualTo(false), OrderPaymentEvent.STORNED.isNull()));
        final Criterion[] result = criterions.toArray(new Criterion[criterions.size()]);
        return result;
    }

    /** Трансформация проданных товаров в выгружаемые данные */
    private static Multimap<Guid, Good> transformSalesToGoods(Collection<ItemSaleEvent> sales) {
        final Multimap<Guid, Good> result = ArrayListMultimap.create();
        for (ItemSaleEvent sale : sales) {
            result.put(sale.getOrderId(), Good.createBySaleEvent(sale));
        }
        return result;
    }

    /** Чтение данных о проданных товаров */
    private Collection<ItemSaleEvent> loadSales(Collection<Guid> sessions) {
        // Sales must belong to an exported order and a loaded session. Lines with a zero amount or
        // a zero sum are dropped.
        return TypedCriteria.forClass(ItemSaleEvent.class)
                .add(ItemSaleEvent.ORDER_ID.isIn(createOrderIdSubCriteria(sessions)))
                .add(ISE_SESSION_ID.isIn(sessions))
                .add(ItemSaleEvent.DISH_AMOUNT.isNotEqualTo(BigDecimal.ZERO))
                .add(ItemSaleEvent.DISH_SUM.isNotEqualTo(BigDecimal.ZERO))
                .list();
    }

    /** Трансформация транзакций оплаты в выгружаемые данные */
    private static Multimap<Guid, Payment> transformTransactionsToPayments(Collection<OrderPaymentTransaction> transactions) {
        final Multimap<Guid, Payment> result = ArrayListMultimap.create();
        for (OrderPaymentTransaction transaction : transactions) {
            result.put(transaction.getOrderId(), Payment.createByPaymentTransaction(transaction));
        }
        return result;
    }

    /** Чтение транзакций по платежам */
    private Collection<OrderPaymentTransaction> loadPaymentTransactions(Collection<Guid> sessions) {
        // Closed prepayments, their returns, tips and zero-sum transactions are excluded. The
        // remaining transactions must belong to an exported order.
        return TypedCriteria.forClass(OrderPaymentTransaction.class)
                .add(OrderPaymentTransaction.ORDER_ID.isIn(createOrderIdSubCriteria(sessions)))
                .add(OPE_SESSION_ID.isIn(sessions))
                .add(OrderPaymentTransaction.TYPE.isNotIn(
                    TransactionType.PREPAY_CLOSED,
                    TransactionType.PREPAY_CLOSED_RETURN,
                    TransactionType.TIPS
                )).add(OrderPaymentTransaction.SUM.isNotEqualTo(Decimal.ZERO))
                .list();
    }

    /** Подзапрос идентификаторов выгружаемых заказов */
    private DetachedCriteria createOrderIdSubCriteria(Collection<Guid> sessions) {
        // Builds an order payment event query with the order criteria and projects it to order
        // ids, so it can serve as an IN subquery. Each caller gets a new instance.
        final DetachedCriteria result = DetachedCriteria.forClass(OrderPaymentEvent.class);
        for (final Criterion orderCriterion : getOrderCriterions(sessions)) {
            result.add(orderCriterion);
        }
        return result.setProjection(OrderPaymentEvent.ORDER_ID.value());
    }

    /**
     * This number is written into every operation during export.
     */
    public int getSessionNum() {
        return sessionNum;
    }

    public void setSessionNum(int sessionNum) {
        this.sessionNum = sessionNum;
    }
}
