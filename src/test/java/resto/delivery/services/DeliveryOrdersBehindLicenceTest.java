/*
 * Delivery orders from just behind the module checks (the server has no licence): the work that the
 * call-center service DeliveryOrdersService (behind its CALL_CENTER check) and the delivery plugin's
 * DeliveryOrdersFrontService (behind its CALL_CENTER or DELIVERY check) hand to methods of their own, called
 * as they call them: orders saved and merged by DeliveryOrdersDao and found again by date and revision,
 * phone, source, terminal and open status, and counted per terminal; an edit that lost a revision conflict
 * kept as a draft (DeliveryOrdersDraftService) and listed among the conflicted orders. The orders are built
 * by the program's own delivery test builder (resto.loadTest.DeliveryTestUtil) on a city, street and
 * customer saved through the RPC services. An external order of a customer not in the database is not confirmed
 * automatically when it holds a dish of a category the confirmation settings forbid.
 */
package resto.delivery.services;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.back.sales.OrderServiceType;
import resto.back.store.ProductCategory;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.delivery.dao.DeliveryOrdersDao;
import resto.delivery.order.DeliveryOrder;
import resto.delivery.order.DeliveryOrderDraft;
import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.terminal.dao.DeliveryTerminalDao;
import resto.front.address.City;
import resto.front.address.Street;
import resto.front.customer.Customer;
import resto.front.customer.CustomerPhone;
import resto.front.delivery.DeliveryConfirmationSettings;
import resto.front.delivery.DeliveryStatus;
import resto.front.payment.CashPaymentType;
import resto.frontDelivery.converters.CustomerConverter;
import resto.frontDelivery.converters.DeliveryOrderConverter;
import resto.frontDelivery.converters.StreetConverter;
import resto.frontDelivery.dto.ExternalDeliveryUpdate;
import resto.frontDelivery.dto.customer.CustomerDto;
import resto.frontDelivery.dto.customer.CustomerPhoneDto;
import resto.frontDelivery.dto.order.DeliveryOrderDto;
import resto.frontDelivery.dto.product.ProductDto;
import resto.frontDelivery.dto.street.StreetDto;
import resto.frontDelivery.services.DeliveryConfirmationService;
import resto.loadTest.DeliveryTestUtil;
import resto.replication.ServerInstance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.readDb;
import static resto.front.FrontRpc.server;
import static resto.front.FrontRpc.write;

/**
 * Calls the delivery DAO, the draft service, the plugin converters and the confirmation service
 * directly in the running server, in the way the licensed services call them. Helpers create a
 * fresh delivery terminal and save each order with a new city, street and customer, so data from
 * earlier runs cannot match the queries. Writes go through HibernateSession.execAndUpdateRevision
 * or write, and reads through readDb or read. The tests then use the revision an order got from
 * its save. The confirmation test changes server-wide settings and puts defaults back in a finally
 * block.
 */
class DeliveryOrdersBehindLicenceTest {

    private static DeliveryOrdersDao dao() {
        return RestoServiceLocator.get(DeliveryOrdersDao.class);
    }

    /** A registered delivery terminal of a new front terminal, stored as the plugin's registration stores it. */
    private static DeliveryTerminal newDeliveryTerminal() {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The department id is read in its own read block before the session that saves the
        // terminal is opened.
        final Guid department = read(() -> ServerInstance.getCurrent().getRmsDepartment().getId());
        final resto.devices.Terminal terminal = DeliveryTestUtil.createTerminal(em);
        // The terminal is returned from inside the revision-updating session, so the caller holds
        // the saved instance.
        return HibernateSession.execAndUpdateRevision(() -> {
            final DeliveryTerminal deliveryTerminal = DeliveryTerminal.createDeliveryTerminalWithDefaultSettings(terminal, department,
                    true, false, "Delivery " + UUID.randomUUID(), "", null, "1.0", null, null);
            RestoServiceLocator.get(DeliveryTerminalDao.class).saveOrUpdate(deliveryTerminal);
            return deliveryTerminal;
        });
    }

    /** A new order for the terminal, from a new customer with the phone, saved as saveDeliveryOrder saves a new one. */
    private static DeliveryOrder savedOrder(DeliveryTerminal terminal, String phone, Guid sourceId) {
        final City city = new City(Guid.next(), "City " + UUID.randomUUID());
        // City, street and customer are saved in this order because each later one refers to the
        // one before it.
        call("city", "saveCity", arg("city", new TypeToken<ByValue<City>>() {}.getType(), ByValue.wrap(city)));
        final Street street = new Street("Street " + UUID.randomUUID(), city);
        call("street", "saveStreet", arg("street", Street.class, street));
        final Customer customer = DeliveryTestUtil.createCustomer(street);
        // The generated phones are replaced by the single given phone, so the phone queries match
        // only orders of this customer.
        customer.getPhones().clear();
        customer.getPhones().add(new CustomerPhone(phone));
        call("customer", "saveCustomer", arg("customer", Customer.class, customer));

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final CashPaymentType cash = cashPaymentType();
        final resto.back.sales.OrderType orderType = DeliveryTestUtil.getOrCreateDefaultOrderType(em, OrderServiceType.DELIVERY_BY_COURIER);
        final resto.back.store.Product product = DeliveryTestUtil.createProduct(em);
        return HibernateSession.execAndUpdateRevision(() -> {
            final DeliveryOrder order = DeliveryTestUtil.createDeliveryOrder(dao(), customer, orderType, street, product, null, cash,
                    terminal, false);
            // The source id is set before the save; the first test gives both of its orders the
            // same source.
            order.setSourceId(sourceId);
            dao().saveOrUpdateDeliveryOrder(order);
            return order;
        });
    }

    private static CashPaymentType cashPaymentType() {
        // Takes the first cash payment type that is not deleted; with none, next() throws
        // NoSuchElementException.
        return read(() -> RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(CashPaymentType.class).iterator().next());
    }

    private static Set<Guid> ids(Collection<DeliveryOrder> orders) {
        return orders.stream().map(DeliveryOrder::getId).collect(Collectors.toSet());
    }

    @Test
    void savedOrdersAreFoundByDatePhoneSourceAndTerminalUntilCancelled() {
        server();
        final DeliveryTerminal terminal = newDeliveryTerminal();
        // Builds "+7" and a ten-digit number, e.g. a nanoTime remainder of 123456789 gives
        // 9_000_000_000 + 123_456_789 = +79123456789, so a run rarely shares a phone with an
        // earlier one.
        final String phone = "+7" + (9_000_000_000L + System.nanoTime() % 1_000_000_000L);
        final Guid source = Guid.next();
        final DeliveryOrder order = savedOrder(terminal, phone, source);
        final DeliveryOrder split = savedOrder(terminal, phone, source);
        // The window spans an hour either side of now; the saved orders must fall inside it for
        // the date query and the terminal counts.
        final Date from = new Date(System.currentTimeMillis() - 3_600_000L);
        final Date to = new Date(System.currentTimeMillis() + 3_600_000L);

        // loadDeliveryOrders (call center): by delivery date, after the caller's revision
        assertTrue(ids(readDb(() -> dao().loadDeliveryOrders(from, to, order.getRevision() - 1))).containsAll(Set.of(order.getId(), split.getId())));
        // With split's own revision split is left out, while order.getRevision() - 1 above
        // returned both, because split was saved after order.
        assertFalse(ids(readDb(() -> dao().loadDeliveryOrders(from, to, split.getRevision()))).contains(split.getId()));
        // loadDeliveryOrdersByPhone, loadSplitDeliveryOrders, loadDeliveryOrder
        assertEquals(Set.of(order.getId(), split.getId()), ids(readDb(() -> dao().loadDeliveryOrdersByPhone(phone, null))));
        // Both orders share a phone and a source id, and asking with the first one returns both.
        assertEquals(Set.of(order.getId(), split.getId()), ids(readDb(() -> dao().loadSplitOrders(order))));
        assertEquals(phone, readDb(() -> dao().getDeliveryOrderById(order.getId())).getPhoneNumber());
        // the plugin's exchange: the terminal's orders after its known revision, and its open ones
        assertEquals(Set.of(order.getId(), split.getId()), ids(readDb(() -> dao().loadDeliveryOrders(0, terminal))));
        assertEquals(Set.of(order.getId(), split.getId()), ids(readDb(() -> dao().loadOpenDeliveryOrders(terminal))));
        // Counts are keyed by terminal id; both open orders are active here.
        assertEquals(Map.of(terminal.getId(), 2), counts(terminal, from, to));

        // cancelDeliveryOrder merges the cancelled order: it leaves the phone's, the open and the counted orders
        final DeliveryOrder cancelled = readDb(() -> dao().getDeliveryOrderById(split.getId()));
        cancelled.setDeliveryStatus(DeliveryStatus.CANCELLED);
        HibernateSession.execAndUpdateRevision(() -> dao().mergeDeliveryOrder(cancelled));
        assertEquals(DeliveryStatus.CANCELLED, readDb(() -> dao().getDeliveryOrderById(split.getId())).getDeliveryStatus());
        assertEquals(Set.of(order.getId()), ids(readDb(() -> dao().loadDeliveryOrdersByPhone(phone, null))));
        assertEquals(Set.of(order.getId()), ids(readDb(() -> dao().loadOpenDeliveryOrders(terminal))));
        // After the cancellation the terminal's active count drops from 2 to 1.
        assertEquals(Map.of(terminal.getId(), 1), counts(terminal, from, to));
    }

    private static Map<Guid, Integer> counts(DeliveryTerminal terminal, Date from, Date to) {
        // Entries keyed by DeliveryTerminal are remapped to the terminal's Guid, so comparing with
        // Map.of(terminal.getId(), n) does not depend on terminal instance equality.
        return readDb(() -> dao().getActiveDeliveriesCountByTerminals(List.of(terminal), from, to)).entrySet().stream()
                .collect(Collectors.toMap(entry -> entry.getKey().getId(), Map.Entry::getValue));
    }

    @Test
    void editLosingARevisionConflictIsKeptAsDraft() {
        server();
        final DeliveryOrder order = savedOrder(newDeliveryTerminal(), "+79990000000", null);
        // A separate copy is edited and never saved, so the stored order keeps its old comment
        // while the draft holds the new one.
        final DeliveryOrder stale = readDb(() -> dao().getDeliveryOrderById(order.getId()));
        stale.setComment("Edited on an older revision");
        // saveDeliveryOrder and moveDeliveryOrderToNewTerminal keep a conflicting edit as a draft
        HibernateSession.execAndUpdateRevision(() -> DeliveryOrdersDraftService.createDeliveryOrderDraft(stale));

        // The draft makes the order appear among the conflicted orders.
        assertTrue(ids(readDb(() -> dao().loadConflictedOrders())).contains(order.getId()), "listed with the conflicted orders");
        // The drafts are read back through the RPC service, with a TypeToken giving the collection
        // type for deserialisation.
        final Collection<DeliveryOrderDraft> drafts = call(new TypeToken<Collection<DeliveryOrderDraft>>() {}.getType(),
                "deliveryOrdersDraft", "loadDeliveryOrderDraft", arg("deliveryOrderId", Guid.class, order.getId()));
        // A freshly saved order has exactly one draft: the one created above.
        assertEquals(1, drafts.size());
        assertEquals("Edited on an older revision", drafts.iterator().next().getComment());
    }

    @Test
    void pluginOrderIsStoredAndNotHandedBackToItsOwnTerminal() {
        server();
        final DeliveryTerminal terminal = newDeliveryTerminal();
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final resto.back.store.Product product = DeliveryTestUtil.createProduct(em);
        // The DTO carries a new customer id and a new street id in the default city, so the
        // converters below must create both.
        final DeliveryOrderDto sent = DeliveryTestUtil.createDeliveryOrderDto(cashPaymentType(),
                DeliveryTestUtil.getOrCreateDefaultOrderType(em, OrderServiceType.DELIVERY_BY_COURIER),
                new CustomerDto(Guid.next(), "Customer " + UUID.randomUUID()),
                new StreetDto(Guid.next(), "Street " + UUID.randomUUID(), City.DEFAULT_CITY_ID, "City", false),
                new ProductDto(product.getId(), product.getName()), product.getDefaultSalePrice());
        // the plugin's loadDeliveryOrders stores the street, the customer and then the order it sends
        HibernateSession.execAndUpdateRevision(() -> {
            // Street, customer and then order, the same order the plugin's loadDeliveryOrders
            // uses, since the order DTO refers to the other two.
            RestoServiceLocator.get(StreetConverter.class).createOrUpdateStreet(sent.getAddress().getStreet());
            RestoServiceLocator.get(CustomerConverter.class).createOrUpdateCustomer(sent.getCustomer(), terminal);
            RestoServiceLocator.get(DeliveryOrderConverter.class).createOrUpdateDeliveryOrder(sent, terminal, List.of());
        });
        // The stored order is looked up by the delivery id the DTO carried.
        final DeliveryOrder stored = readDb(() -> dao().getDeliveryOrderById(sent.getDeliveryId()));
        assertEquals(sent.getDeliveryNumber(), stored.getDeliveryNumber());
        // BigDecimal compareTo ignores scale, so equal sums with different scales still match.
        assertEquals(0, sent.getOrderSum().compareTo(stored.getOrderSum()));
        assertEquals(sent.getCustomer().getCustomerId(), stored.getCustomer().getId());
        assertEquals(sent.getAddress().getStreet().getStreetId(), stored.getAddress().getStreet().getId());
        // the order its own terminal last changed is not handed back to it; another node gets it as the plugin's DTO
        assertFalse(ids(readDb(() -> dao().loadDeliveryOrders(0, terminal))).contains(stored.getId()));
        // The stored entity is converted straight back into the plugin's DTO; its id, number and
        // single item must round-trip.
        final DeliveryOrderDto handed = readDb(() -> DeliveryOrderConverter.convert(dao().getDeliveryOrderById(stored.getId()), terminal));
        assertEquals(sent.getDeliveryId(), handed.getDeliveryId());
        assertEquals(sent.getDeliveryNumber(), handed.getDeliveryNumber());
        assertEquals(1, handed.getDeliveryOrderItems().size());
    }

    @Test
    void unknownCustomersOrderWithAForbiddenCategoryIsNotConfirmedAutomatically() {
        server();
        final DeliveryTerminal terminal = newDeliveryTerminal();
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final resto.back.store.Product product = DeliveryTestUtil.createProduct(em);
        // The product is moved into a new category in one write, so the order's only dish falls in
        // the category forbidden below.
        final ProductCategory forbidden = write(() -> {
            final ProductCategory category = new ProductCategory(Guid.next(), "Category " + UUID.randomUUID());
            category.save();
            em.getStrict(resto.back.store.Product.class, product.getId()).setCategory(category);
            return category;
        });
        // Automatic confirmation of external orders is enabled with forbidding by dish category on
        // and zero paid orders needed, so the forbidden category is what the check should trip on.
        final DeliveryConfirmationSettings settings = new DeliveryConfirmationSettings();
        settings.setConfirmationEnabled(true);
        settings.setConfirmExternalOrdersAutomatically(true);
        settings.setConfirmAllowedIntervalInMinutes(90);
        settings.setConfirmPaidOrdersCountNeeded(0);
        settings.setForbidByDishCategory(true);
        settings.getForbiddenCategories().add(forbidden);
        final Type settingsType = new TypeToken<ByValue<DeliveryConfirmationSettings>>() {}.getType();
        // The settings are saved through the RPC service and apply server-wide until they are
        // reset.
        call("restoSetup", "updateDeliveryConfirmationSettings", arg("deliveryConfirmationSettings", settingsType, ByValue.wrap(settings)));
        try {
            final CustomerDto customer = new CustomerDto(Guid.next(), "Customer " + UUID.randomUUID());
            // The customer and its phone exist only in the DTO, not in the database.
            customer.getPhones().add(new CustomerPhoneDto("+79990000001", null, true));
            final DeliveryOrderDto order = DeliveryTestUtil.createDeliveryOrderDto(cashPaymentType(),
                    DeliveryTestUtil.getOrCreateDefaultOrderType(em, OrderServiceType.DELIVERY_BY_COURIER), customer,
                    new StreetDto(Guid.next(), "Street " + UUID.randomUUID(), City.DEFAULT_CITY_ID, "City", false),
                    new ProductDto(product.getId(), product.getName()), product.getDefaultSalePrice());
            // processExternalDeliveryUpdate asks so for an update that names no customer
            final ExternalDeliveryUpdate update = new ExternalDeliveryUpdate(null, order, terminal.getId(), false, null, List.of());
            // False means the order needs manual confirmation.
            assertFalse(read(() -> RestoServiceLocator.get(DeliveryConfirmationService.class)
                    .checkExternalDeliveryCanBeAutomaticallyConfirmed(update, terminal, new Date())));
        } finally {
            // A default settings object is saved again, so later tests do not see the forbidden
            // category or automatic confirmation.
            call("restoSetup", "updateDeliveryConfirmationSettings",
                    arg("deliveryConfirmationSettings", settingsType, ByValue.wrap(new DeliveryConfirmationSettings())));
        }
    }
}
