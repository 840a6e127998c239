/*
 * Test helper of the front tests: RPC calls to the shared test server with arguments written by the
 * server's own XMLConverter (the form ServiceParamsReader reads), the return value read back the same
 * way, and reads of the server's state in transactions of its entity manager.
 */
package resto.front;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import com.google.common.collect.Lists;
import com.google.common.reflect.TypeToken;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ServerFixture;
import resto.back.accounting.CashOrderTransaction;
import resto.back.documents.DocumentServiceTest;
import resto.back.documents.DocumentStatus;
import resto.back.reports.ServerCalls;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.store.IncomingInvoice;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.back.store.Store;
import resto.back.store.StoreRpc;
import resto.config.CookingPlaceType;
import resto.config.Group;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.db.hibernate.HibernateSession;
import resto.front.order.OrderGroupInfo;
import resto.front.order.OrderItem;
import resto.front.payment.CashPaymentType;
import resto.frontnet.OrderSalesDataContainer;
import resto.salesdata.OrderSalesData;

import static org.junit.jupiter.api.Assertions.assertTrue;

public final class FrontRpc {

    private FrontRpc() {
    }

    @NotNull
    public static ServerFixture server() {
        return ServerCalls.server();
    }

    /** One argument element: the value in the XML form a client sends. */
    @NotNull
    public static String arg(@NotNull String name, @NotNull Type type, @Nullable Object value) {
        return ServerCalls.arg(name, type, value);
    }

    /** Calls the operation and returns the answer body, failing unless the call succeeded. */
    @NotNull
    public static String call(@NotNull String service, @NotNull String method, @NotNull String... args) {
        return ServerCalls.call(service, method, args);
    }

    /** Calls the operation and returns the answer body, failing unless the call failed. */
    @NotNull
    public static String callFailing(@NotNull String service, @NotNull String method, @NotNull String... args) {
        return ServerCalls.callFailing(service, method, args);
    }

    /** The return value of a successful call, read as the given type. */
    @Nullable
    public static <T> T call(@NotNull Type resultType, @NotNull String service, @NotNull String method,
                             @NotNull String... args) {
        return ServerCalls.call(resultType, service, method, args);
    }

    /** Runs a read of the server's state in a read-only transaction of its entity manager. */
    public static <T> T read(@NotNull Callable<T> reading) {
        return RestoServiceLocator.get(EntityManager.class).callTransacted(true, reading);
    }

    /** Runs a read of the server's database (entities not kept in memory) in a read-only Hibernate session. */
    public static <T> T readDb(@NotNull Callable<T> reading) {
        return HibernateSession.execReadonly(reading);
    }

    /** Runs a change of the server's state in a transaction of its entity manager. */
    public static <T> T write(@NotNull Callable<T> writing) {
        return RestoServiceLocator.get(EntityManager.class).callTransacted(false, writing);
    }

    /** Sets a field the class offers no setter for (the way the client's converter fills it), returns the object. */
    @NotNull
    public static <T> T withField(@NotNull T object, @NotNull String name, @Nullable Object value) {
        for (Class<?> cls = object.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                final java.lang.reflect.Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                field.set(object, value);
                return object;
            } catch (NoSuchFieldException e) {
                // in a superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + object.getClass());
    }

    /**
     * An entity built the way the client's converter builds one (its constructor without arguments,
     * then its id), for classes whose other constructors save the new entity at once.
     */
    @NotNull
    public static <T extends Entity> T newEntity(@NotNull Class<T> cls, @NotNull Guid id) {
        try {
            final java.lang.reflect.Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            final T entity = constructor.newInstance();
            entity.setId(id);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }


    /**
     * A new goods product (kg) of a cooking place type that a restaurant section cooks, stored directly, with 3 kg
     * received yesterday at 10 on the store its sales write off from (the import refuses a sale that brings a
     * balance negative while the cafe forbids it, as a server started behind the licence gate does).
     */
    @NotNull
    public static Product newSoldGoods() {
        return newSoldGoods(0);
    }

    /** A newSoldGoods of the n-th (from 0) cooking place type that a section cooks (kitchen, bar: two stores). */
    @NotNull
    public static Product newSoldGoods(int cookedType) {
        final Product goods = write(() -> {
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);
            final Product product = new Product(Guid.next(), ProductType.GOODS, "Sold " + Guid.next(),
                    em.getStrict(MeasureUnit.class, Guid.named("measureUnitKg")), "S" + System.nanoTime() % 1_000_000);
            // types deleted since (a corporation settings save drops those it does not list) are still cooked
            product.setPlaceType(em.getAll(CookingPlaceType.class).stream()
                    .filter(type -> em.getAllNotDeletedCopy(RestaurantSection.class).stream()
                            .anyMatch(section -> section.getCookingPlaceByType(type) != null))
                    .skip(cookedType).findFirst().orElseThrow());
            product.save();
            return product;
        });
        final IncomingInvoice invoice = DocumentServiceTest.newInvoice(goods, soldFrom(goods), "3", "10");
        invoice.setDateIncoming(StoreRpc.daysAgo(1));
        // the number and date of the supplier's invoice, for a cafe that requires them
        invoice.setInvoice(invoice.getDocumentNumber());
        invoice.setIncomingDate(invoice.getDateIncoming());
        assertTrue(DocumentServiceTest.save(invoice, DocumentStatus.PROCESSED).isValid());
        return goods;
    }

    /** The store a frontSale of the product writes off from: the default one of the cooking place of its section. */
    @NotNull
    public static Store soldFrom(@NotNull Product product) {
        return read(() -> RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(RestaurantSection.class).stream()
                .map(section -> section.getCookingPlaceByType(product.getCookingPlaceType())).filter(Objects::nonNull)
                .findFirst().orElseThrow().getDefaultStore());
    }

    /**
     * A front's sales as it sends them to the front data import: the close event of a cash session opened an
     * hour ago and closed now, then one order per sum (numbered from firstNumber), each of one unit of the
     * product at that price paid in cash, in the section that cooks the product.
     */
    @NotNull
    public static List<CachedEntity> frontSale(@NotNull Product product, int firstNumber, @NotNull BigDecimal... sums) {
        return frontSale(List.of(product), firstNumber, sums);
    }

    /** A frontSale whose n-th order sells the n-th product (the last one for the orders beyond). */
    @NotNull
    public static List<CachedEntity> frontSale(@NotNull List<Product> products, int firstNumber, @NotNull BigDecimal... sums) {
        final User cashier = ServerCalls.admin();
        return read(() -> {
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);
            final CashPaymentType cash = em.getAllNotDeletedCopy(CashPaymentType.class).get(0);
            final Date open = new Date(System.currentTimeMillis() - 3_600_000L);
            final Date close = new Date();
            final CloseSessionEvent session = new CloseSessionEvent(open, cashier, null,
                    new CafeSessionProperties(em.getAllNotDeletedCopy(Group.class).get(0), Guid.next(), firstNumber));
            session.setOpenDate(open);
            session.setCloseDate(close);
            final List<CachedEntity> entities = new ArrayList<>(List.of(session));
            int number = firstNumber;
            for (BigDecimal sum : sums) {
                final Product sold = em.getStrict(Product.class, products.get(Math.min(number - firstNumber, products.size() - 1)).getId());
                final RestaurantSection section = em.getAllNotDeletedCopy(RestaurantSection.class).stream()
                        .filter(candidate -> candidate.getCookingPlaceByType(sold.getCookingPlaceType()) != null)
                        .findFirst().orElseThrow();
                final OrderPaymentEvent order = new OrderPaymentEvent(Guid.next(), Guid.next(), close);
                order.setSession(session.getSession());
                order.setOpenTime(open);
                order.setCloseTime(close);
                order.setOrderNum(number);
                order.setGroupOrder(new OrderGroupInfo(order.getOrderId(), number++));
                order.setNumGuests(1);
                order.setUser(cashier);
                order.setCashier(cashier);
                order.setWaiter(cashier);
                order.setTableNum("1");
                order.setChangeSum(BigDecimal.ZERO);
                order.setRestaurantSection(section);
                final OrderItem item = new OrderItem(Guid.next(), sold, null);
                item.setAmount(BigDecimal.ONE);
                final ItemSaleEvent sale = new ItemSaleEvent(order, item, true, false);
                sale.setDishAmount(BigDecimal.ONE);
                sale.setDishPrice(sum);
                sale.setDishSum(sum);
                sale.setDiscount(BigDecimal.ZERO);
                sale.setDishDiscountSum(sum);
                final OrderSalesData data = new OrderSalesData(order, Lists.newArrayList(sale), Lists.newArrayList(),
                        Lists.newArrayList(new CashOrderTransaction(cash, sum, order,
                                CafeSetup.getCafe().getAccounts().getCashRegistersAccount())), Lists.newArrayList());
                data.recomputeAggregatedSums();
                final OrderSalesDataContainer container = new OrderSalesDataContainer(data);
                container.setId(Guid.next());
                entities.add(container);
            }
            return entities;
        });
    }

    /** The payment event of the n-th order (from 0) of a frontSale. */
    @NotNull
    public static OrderPaymentEvent order(@NotNull List<CachedEntity> sale, int n) {
        return ((OrderSalesDataContainer) sale.get(n + 1)).getOrderSalesData().getPaymentEvent();
    }

    /** The argument of FrontUpdateService.importFrontDataV3, its items written as the front writes them. */
    @NotNull
    public static String importArg(@NotNull List<CachedEntity> entities) {
        final StringBuilder items = new StringBuilder();
        for (CachedEntity entity : entities) {
            items.append(arg("i", new TypeToken<ByValue<CachedEntity>>() {}.getType(), ByValue.wrap(entity)));
        }
        return "<update><entities>" + items + "</entities></update>";
    }
}
