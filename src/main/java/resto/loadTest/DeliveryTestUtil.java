/*
 * Builds fixture data for delivery load tests: reference entities such as streets, customers,
 * products, measure units, order types, payment types, terminals and couriers, plus complete
 * delivery orders either as entities or as DTOs. Callers usually create the reference objects
 * first and pass them into createDeliveryOrder or createDeliveryOrderDto. Those methods assemble a
 * one-guest, one-item, cash-paid order around a single product. Many creators run inside
 * EntityManager.callTransacted. Delivery numbers come from one shared static Random, and
 * createDeliveryTerminal writes CRM_ID onto the first Department it finds.
 */
package resto.loadTest;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Random;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderServiceType;
import resto.back.sales.OrderType;
import resto.back.store.AccountingCategory;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.ProductType;
import resto.chain.corporation.Department;
import resto.config.Conception;
import resto.config.CookingPlaceType;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableValue;
import resto.db.PredefinedGuids;
import resto.db.dbsetup.DbSetupImpl;
import resto.delivery.dao.DeliveryOrdersDao;
import resto.delivery.order.DeliveryDiscount;
import resto.delivery.order.DeliveryOrder;
import resto.delivery.order.DeliveryOrderGuest;
import resto.delivery.order.DeliveryOrderItem;
import resto.delivery.order.DeliveryOrderItemModifier;
import resto.delivery.order.DeliveryOrderItemStatus;
import resto.delivery.paymentitem.CashDeliveryPaymentItem;
import resto.delivery.paymentitem.DeliveryPaymentItem;
import resto.delivery.terminal.DeliveryPluginProtocol;
import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.terminal.dao.DeliveryTerminalDao;
import resto.devices.Terminal;
import resto.front.ChoiceBinding;
import resto.front.Role;
import resto.front.User;
import resto.front.address.Address;
import resto.front.address.City;
import resto.front.address.DeliveryAddress;
import resto.front.address.Street;
import resto.front.card.Card;
import resto.front.card.DiscountCardType;
import resto.front.customer.Customer;
import resto.front.customer.CustomerPhone;
import resto.front.delivery.DeliveryStatus;
import resto.front.payment.CashPaymentType;
import resto.front.payment.PaymentMethod;
import resto.frontDelivery.dto.customer.CustomerDto;
import resto.frontDelivery.dto.customer.CustomerPhoneDto;
import resto.frontDelivery.dto.order.DeliveryAddressDto;
import resto.frontDelivery.dto.order.DeliveryOrderDto;
import resto.frontDelivery.dto.order.DeliveryOrderGuestDto;
import resto.frontDelivery.dto.order.DeliveryOrderItemDto;
import resto.frontDelivery.dto.order.DeliveryOrderItemStatusDto;
import resto.frontDelivery.dto.order.DeliveryStatusDto;
import resto.frontDelivery.dto.order.OrderTypeDto;
import resto.frontDelivery.dto.order.PaymentTypeDto;
import resto.frontDelivery.dto.paymentitem.CashDeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.DeliveryPaymentItemDto;
import resto.frontDelivery.dto.product.ProductDto;
import resto.frontDelivery.dto.street.StreetDto;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;
import resto.security.passwords.RestoPasswordEncoder;

/**
 * Test helpers
 */
public class DeliveryTestUtil {

    /**
     * City name given to every street DTO built by createStreetDto, paired with the city id passed
     * to it.
     */
    public static final String MOSCOW = "Москва";
    /**
     * Written onto the first Department each time a delivery terminal is created, so every
     * terminal made here points at a department with this CRM id.
     */
    public static final String CRM_ID = "99999";
    /**
     * Shared, unseeded generator used only for delivery numbers, so the numbers differ from run to
     * run.
     */
    private static final Random RANDOM = new Random();

    /**
     * The street name is a fresh Guid string, so repeated calls for the same city give distinct
     * street names.
     */
    public static Street createStreet(@NotNull City city) {
        return new Street(Guid.next().toString(), city);
    }

    public static Customer createCustomer(@NotNull Street street) {
        // The same Guid serves as the customer's id and as the string passed as its third
        // constructor argument.
        Guid id = Guid.next();
        Customer customer = new Customer(id, true, id.toString());
        // The first phone added becomes the order phone when this customer is passed to
        // createDeliveryOrder.
        customer.getPhones().add(new CustomerPhone("+79991112233"));
        customer.getPhones().add(new CustomerPhone("+79991113344"));
        customer.getAddresses().add(new Address(street, "1"));
        return customer;
    }

    /**
     * Convenience overload that always starts the order in DeliveryStatus.NEW.
     */
    public static DeliveryOrder createDeliveryOrder(@NotNull DeliveryOrdersDao deliveryOrdersDao, @NotNull Customer customer,
                                                    @NotNull OrderType orderType, @NotNull Street street,
                                                    @NotNull Product product, @Nullable DiscountCardType discountCardType,
                                                    @NotNull CashPaymentType cashPaymentType, @Nullable DeliveryTerminal deliveryTerminal,
                                                    boolean saveDelivery) {
        return createDeliveryOrder(deliveryOrdersDao, customer, orderType, street, product, discountCardType, cashPaymentType,
                deliveryTerminal, DeliveryStatus.NEW, saveDelivery);
    }

    /**
     * Builds the whole order graph in memory: address, one guest, one item of quantity one,
     * modifiers the product demands, an optional zero-sum discount and one cash payment. With a
     * default sale price of 10, the order sum, item price, item sum and payment sum are all 10.
     * The order is written through the DAO only when saveDelivery is true; otherwise the caller
     * gets it unsaved.
     */
    public static DeliveryOrder createDeliveryOrder(@NotNull DeliveryOrdersDao deliveryOrdersDao, @NotNull Customer customer,
                                                    @NotNull OrderType orderType, @NotNull Street street,
                                                    @NotNull Product product, @Nullable DiscountCardType discountCardType,
                                                    @NotNull CashPaymentType cashPaymentType, @Nullable DeliveryTerminal deliveryTerminal,
                                                    DeliveryStatus deliveryStatus, boolean saveDelivery) {
        DeliveryAddress deliveryAddress = new DeliveryAddress();
        deliveryAddress.setHouse("1");
        deliveryAddress.setStreet(street);
        Date current = new Date();
        // Falls back to a fixed number when the customer has no phones, so the order always has a
        // phone string.
        String phone = !customer.getPhones().isEmpty() ? (customer.getPhones().get(0)).getPhoneNumber() : "89111112233";
        // The order sum is the product's default price because the order holds exactly one item of
        // amount one; both date arguments get the same timestamp.
        DeliveryOrder deliveryOrder = new DeliveryOrder(Guid.next(), customer, orderType, deliveryStatus,
                phone, product.getDefaultSalePrice(), deliveryAddress, current, current, getNextDeliveryNumber(),
                null, null, null);
        DeliveryOrderGuest guest = new DeliveryOrderGuest(Guid.next(), "Иван Иванович", deliveryOrder);
        deliveryOrder.getGuests().add(guest);
        // Amount is BigDecimal.ONE, so price and sum are both the default sale price.
        DeliveryOrderItem item = new DeliveryOrderItem(Guid.next(), deliveryOrder, product.getDefaultSalePrice(), false,
                BigDecimal.ONE, product, product.getDefaultSalePrice(), DeliveryOrderItemStatus.ADDED);
        // Ties the item to the single guest created just above.
        item.setGuestId(guest.getId());
        // Adds the product's required single modifiers and one pick per group modifier, so the
        // item carries the modifiers the product demands.
        createModifers(product, item);
        deliveryOrder.getItems().add(item);

        deliveryOrder.setDeliveryTerminal(deliveryTerminal);
        deliveryOrder.setRevision(1);
        deliveryOrder.setPersonsCount(1);
        // The payment covers the full order sum in cash, so the order is fully paid by this one
        // item.
        DeliveryPaymentItem cashDeliveryPaymentItem = new CashDeliveryPaymentItem(Guid.next(), deliveryOrder, cashPaymentType,
                product.getDefaultSalePrice(), false, true, false, false, false, null, null, null);
        // A discount is added only when a card type is given, and its sum is zero, so order and
        // payment totals stay unchanged.
        if (discountCardType != null) {
            DeliveryDiscount discount = new DeliveryDiscount(Guid.next(), deliveryOrder, discountCardType, null, null, BigDecimal.ZERO);
            deliveryOrder.getDiscounts().add(discount);
        }
        cashDeliveryPaymentItem.setDeliveryOrder(deliveryOrder);
        deliveryOrder.getPaymentItems().add(cashDeliveryPaymentItem);
        // Last-modified date equals the creation timestamp, since the order has not changed after
        // being built.
        deliveryOrder.setLastModifyDate(current);

        if (saveDelivery) {
            deliveryOrdersDao.saveOrUpdateDeliveryOrder(deliveryOrder);
        }

        return deliveryOrder;
    }

    /**
     * Walks all modifier bindings of the product. A binding that is both single and required gets
     * its own modifier product. A group binding gets the first child product of the group, with
     * the group recorded on the modifier. Optional single modifiers and empty groups are skipped.
     * Each modifier uses the binding's minimum amount for all three amount arguments; a minimum of
     * 2 gives 2, 2, 2.
     */
    private static void createModifers(Product product, DeliveryOrderItem item) {
        for (ChoiceBinding choiceBinding : product.getAllModifiers()) {
            BigDecimal minimalAmount = new BigDecimal(choiceBinding.getMinimumAmount());
            if (choiceBinding.isSingleModifier() && choiceBinding.isRequired()) {
                DeliveryOrderItemModifier modifier = new DeliveryOrderItemModifier(
                        Guid.next(), minimalAmount, minimalAmount, false, minimalAmount, (Product) choiceBinding.getModifier());
                item.getModifiers().add(modifier);
            } else if (choiceBinding.isGroupModifier()) {
                ProductGroup productGroup = (ProductGroup) choiceBinding.getModifier();
                Collection<Product> products = productGroup.getChildProducts();
                if (!products.isEmpty()) {
                    DeliveryOrderItemModifier modifier = new DeliveryOrderItemModifier(Guid.next(),
                            minimalAmount, minimalAmount, false, minimalAmount, products.iterator().next());
                    modifier.setModifierGroup((ProductGroup) choiceBinding.getModifier());
                    item.getModifiers().add(modifier);
                }
            }
        }
    }

    /**
     * Creates and saves a fresh Terminal, then wraps it in a delivery terminal with no conception.
     */
    public static DeliveryTerminal createDeliveryTerminal(@NotNull EntityManager entityManager,
                                                          @NotNull DeliveryTerminalDao deliveryTerminalDao) {
        return createDeliveryTerminal(createTerminal(entityManager), deliveryTerminalDao, null);
    }

    public static DeliveryTerminal createDeliveryTerminal(@NotNull Terminal terminalForDeliveryTerminal,
                                                          @NotNull DeliveryTerminalDao deliveryTerminalDao) {
        return createDeliveryTerminal(terminalForDeliveryTerminal, deliveryTerminalDao, null);
    }

    /**
     * Needs at least one Department to exist, because it takes the first one from getAll through
     * the iterator. That department is changed in memory to carry CRM_ID, and its id becomes the
     * terminal's department. The EntityManager here is always taken from RestoServiceLocator, not
     * from a caller argument.
     */
    public static DeliveryTerminal createDeliveryTerminal(@NotNull Terminal terminalForDeliveryTerminal,
                                                          @NotNull DeliveryTerminalDao deliveryTerminalDao,
                                                          @Nullable Conception conception) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        Department department = entityManager.getAll(Department.class).iterator().next();
        department.setCrmId(CRM_ID);

        DeliveryTerminal deliveryTerminal = DeliveryTerminal.createDeliveryTerminalWithDefaultSettings(terminalForDeliveryTerminal,
                department.getId(), true, false, "DeliveryTerminal", "", null, "2.4", null, null);
        deliveryTerminal.setConception(conception);
        // Sets the terminal's protocol version to that of ADDRESSLINE1LINE2 before the terminal is
        // saved through the DAO.
        deliveryTerminal.setProtocolVersion(DeliveryPluginProtocol.ADDRESSLINE1LINE2.getVersion());
        deliveryTerminalDao.saveOrUpdate(deliveryTerminal);

        return deliveryTerminal;
    }

    public static Terminal createTerminal(@NotNull EntityManager entityManager) {
        // The terminal is built and merged inside one transaction and returned with a fresh Guid
        // and fixed "test" values.
        return entityManager.callTransacted(() -> {
            Terminal t = new Terminal(Guid.next(), "test", "test", true, false, "test");
            entityManager.mergeSaveOrUpdate(t);
            return t;
        });
    }

    public static DiscountCardType createDiscountCardType(@NotNull EntityManager entityManager) {
        // Builds a card type named "Zero" with a zero value inside a transaction and returns it.
        return entityManager.callTransacted(() -> new DiscountCardType(Guid.next(), "Zero", BigDecimal.ZERO));
    }

    public static CashPaymentType createCashPaymentType(@NotNull EntityManager entityManager) {
        return entityManager.callTransacted(() -> {
            // Every cash payment type built here refers to a payment method carrying the
            // predefined cash Guid, while the payment type itself gets a new Guid each call.
            PaymentMethod paymentMethodCash = new PaymentMethod(PredefinedGuids.PAYMENT_METHOD_CASH.getId(),
                    RestoDbSetupResources.DbSetup_PaymentMethod_Cash, true,
                    LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_PaymentMethod_shortName_Cash));
            return new CashPaymentType(Guid.next(), "cash", paymentMethodCash);
        });
    }

    /**
     * Reuses an existing default, non-deleted order type for the service type when one exists, and
     * creates one only otherwise. Repeated calls therefore return the same type once one exists.
     */
    public static OrderType getOrCreateDefaultOrderType(@NotNull EntityManager entityManager,
                                                        OrderServiceType orderServiceType) {
        OrderType orderType = tryGetDefaultOrderType(entityManager, orderServiceType);
        if (orderType != null) {
            return orderType;
        } else {
            return createDefaultOrderType(entityManager, orderServiceType);
        }
    }

    private static OrderType createDefaultOrderType(@NotNull EntityManager entityManager,
                                                    OrderServiceType orderServiceType) {
        return entityManager.callTransacted(() -> {
            String resId = LocalizationUtil.getEnumNameResId(orderServiceType);
            // The Guid is derived from the enum's localization resource id rather than from
            // Guid.next().
            Guid orderTypeId = Guid.named(resId);
            OrderType orderType = new OrderType(orderTypeId, new LocalizableValue(orderServiceType), orderServiceType, true);
            entityManager.save(orderType);
            return orderType;
        });
    }

    @Nullable
    private static OrderType tryGetDefaultOrderType(@NotNull EntityManager entityManager,
                                                    OrderServiceType orderServiceType) {
        // Copies all order types into a list first, then returns the first match in iteration
        // order, or null when none matches.
        Collection<OrderType> orderTypes = Lists.newArrayList(entityManager.getAll(OrderType.class));
        for (OrderType orderType : orderTypes) {
            if (orderType.getOrderServiceType() == orderServiceType && orderType.getDefaultForServiceType() &&
                    !orderType.isDeleted()) {
                return orderType;
            }
        }
        return null;
    }

    /**
     * Each call saves a new measure unit and a dish whose code is a random number from 0 to 999999
     * and whose name and description are "Pizza" plus that code. For example, 42 gives "Pizza42".
     * The default price is 10, and the dish is included in the menu by default.
     */
    public static Product createProduct(@NotNull EntityManager entityManager) {
        return entityManager.callTransacted(() -> {
            MeasureUnit measureUnit = createMeasureUnit(entityManager);
            Random random = new Random();
            String nomenclatureCode = String.valueOf(random.nextInt(1000000));
            String productName = "Pizza" + nomenclatureCode;
            Product result = new Product(Guid.next(), ProductType.DISH, productName, measureUnit, nomenclatureCode);
            result.setDescription(productName);
            result.setDefaultSalePrice(BigDecimal.TEN);
            result.setDefaultIncludedInMenu(true);

            // The first non-deleted accounting category and cooking place type are attached only
            // when such entities exist; otherwise these fields are left unset.
            Collection<AccountingCategory> accountingCategories = entityManager.getAllNotDeletedCopy(AccountingCategory.class);
            if (!accountingCategories.isEmpty()) {
                result.setAccountingCategory(accountingCategories.iterator().next());
            }

            Collection<CookingPlaceType> cookingPlaceTypes = entityManager.getAllNotDeletedCopy(CookingPlaceType.class);
            if (!cookingPlaceTypes.isEmpty()) {
                result.setPlaceType(cookingPlaceTypes.iterator().next());
            }

            entityManager.save(result);
            return result;
        });
    }

    /**
     * Saves a simpler dish with the fixed name "Cola", code "1", a price of 10 and no category or
     * place type.
     */
    public static Product createProduct2(@NotNull EntityManager entityManager) {
        return entityManager.callTransacted(() -> {
            MeasureUnit measureUnit = createMeasureUnit(entityManager);
            Product result = new Product(Guid.next(), ProductType.DISH, "Cola", measureUnit, "1");
            result.setDefaultSalePrice(BigDecimal.TEN);
            entityManager.save(result);
            return result;
        });
    }

    public static MeasureUnit createMeasureUnit(@NotNull EntityManager entityManager) {
        // Each call builds a new "kg" unit with its own Guid, so units are not shared between
        // products.
        return entityManager.callTransacted(() -> new MeasureUnit(Guid.next(), "kg"));
    }

    /**
     * Saves one new role per call and one courier per pin code, all sharing that role, the name
     * "testCourier", the login "login", the password "password" and a card "1234". An empty pin
     * set still saves the role and returns an empty set.
     */
    public static Set<User> createCouriers(@NotNull EntityManager entityManager, Set<String> pinCodes) {
        return entityManager.callTransacted(() -> {
            Random random = new Random();

            // The Random created above feeds Guid.randomGuid for both the role and every courier.
            Role role = new Role(Guid.randomGuid(random), "COUR", "courierRole", DbSetupImpl.getDefaultRoleScheduleType(true));
            entityManager.mergeSaveOrUpdate(role);

            Set<User> result = Sets.newHashSet();

            for (String pin : pinCodes) {
                User courier = new User(Guid.randomGuid(random),
                        "testCourier",
                        role,
                        pin,
                        new Card("1234"),
                        false,
                        false,
                        true,
                        false);
                courier.setLoginName("login");
                // The raw password is hashed before saving, so only the encoded form is stored on
                // the user.
                courier.setPasswordHash(RestoPasswordEncoder.encodeRaw("password"));
                entityManager.mergeSaveOrUpdate(courier);

                result.add(courier);
            }
            return result;
        });
    }

    private static String getNextDeliveryNumber() {
        // Returns a number from 0 to 9998 as text, so delivery numbers can repeat across orders.
        return Integer.toString(RANDOM.nextInt(9999));
    }

    /**
     * DTO counterpart of createDeliveryOrder. The order sum and the cash payment both equal
     * productCost, and the second amount argument is zero. One guest, named after the customer, is
     * added, and the single item of amount one is linked to that guest by id.
     */
    public static DeliveryOrderDto createDeliveryOrderDto(@NotNull CashPaymentType cashPaymentType, @NotNull OrderType orderType,
                                                          @NotNull CustomerDto customerDto, @NotNull StreetDto streetDto,
                                                          @NotNull ProductDto productDto, @NotNull BigDecimal productCost) {
        DeliveryAddressDto deliveryAddressDto = new DeliveryAddressDto();
        deliveryAddressDto.setHouse("1");
        deliveryAddressDto.setStreet(streetDto);
        Date current = new Date();
        // Same phone fallback as the entity builder; customers from createCustomerDto have no
        // phones, so they always get the fixed number.
        String phone = !customerDto.getPhones().isEmpty() ? (customerDto.getPhones().get(0)).getPhoneNumber()
                : "89111112233";
        OrderTypeDto orderTypeDto = new OrderTypeDto(orderType.getId(), orderType.getName());
        DeliveryOrderDto deliveryOrderDto = new DeliveryOrderDto(Guid.next(), orderTypeDto, DeliveryStatusDto.NEW,
                phone, productCost, BigDecimal.ZERO, deliveryAddressDto, current, current, getNextDeliveryNumber(),
                customerDto, null, null);
        deliveryOrderDto.getDeliveryGuestItems().add(new DeliveryOrderGuestDto(Guid.next(), customerDto.getCustomerName()));

        // The delivery id is a separate fresh Guid, distinct from the DTO's own id.
        deliveryOrderDto.setDeliveryId(Guid.next());
        deliveryOrderDto.setAddress(deliveryAddressDto);
        deliveryOrderDto.setPersonsCount(1);
        DeliveryOrderItemDto orderItemDto = new DeliveryOrderItemDto(Guid.next(), productDto, BigDecimal.ONE, productCost,
                false, productCost, DeliveryOrderItemStatusDto.ADDED, deliveryOrderDto.getDeliveryGuestItems().get(0).getId());

        deliveryOrderDto.getDeliveryOrderItems().add(orderItemDto);
        DeliveryPaymentItemDto cashDeliveryPaymentItem = new CashDeliveryPaymentItemDto(Guid.next(),
                new PaymentTypeDto(cashPaymentType.getId(), cashPaymentType.getName()),
                productCost, false, true, false, false, false, null, null, null);
        deliveryOrderDto.getPaymentItems().add(cashDeliveryPaymentItem);

        return deliveryOrderDto;
    }

    /**
     * Uses the product's stored default sale price when the product id is found, and
     * BigDecimal.ONE otherwise. Each call creates a new cash payment type but reuses the default
     * courier-delivery order type once it exists.
     */
    public static DeliveryOrderDto createDeliveryOrderDto(@NotNull ProductDto productDto, @NotNull EntityManager entityManager) {
        CustomerDto customerDto = createCustomerDto();
        StreetDto streetDto = createStreetDto(City.DEFAULT_CITY_ID);
        OrderType orderType = getOrCreateDefaultOrderType(entityManager, OrderServiceType.DELIVERY_BY_COURIER);
        CashPaymentType cashPaymentType = createCashPaymentType(entityManager);
        Product product = entityManager.get(Product.class, productDto.getProductId());
        BigDecimal price = product != null ? product.getDefaultSalePrice() : BigDecimal.ONE;

        return createDeliveryOrderDto(cashPaymentType, orderType, customerDto, streetDto, productDto, price);
    }

    /**
     * Creates and saves a new product first, so the resulting DTO is priced at that product's
     * default price of 10.
     */
    public static DeliveryOrderDto createDeliveryOrderDto(@NotNull EntityManager entityManager) {
        Product product = createProduct(entityManager);
        ProductDto productDto = new ProductDto(product.getId(), product.getName());

        return createDeliveryOrderDto(productDto, entityManager);
    }

    private static StreetDto createStreetDto(Guid cityId) {
        // The street DTO gets a fresh id, a fixed street name, the given city id, MOSCOW as city
        // name and false for its last flag.
        return new StreetDto(Guid.next(), "Тверская", cityId, MOSCOW, false);
    }

    private static CustomerDto createCustomerDto() {
        // Only an id and a name are set, so the customer has no phones.
        CustomerDto customerDto = new CustomerDto(Guid.next(), "Customer");

        return customerDto;
    }

}
