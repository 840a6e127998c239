/*
 * Decides whether a delivery order arriving as an external update may be confirmed without an
 * operator. The public check loads the singleton confirmation settings and runs the order through
 * a fixed sequence of gates: the per-update ban, the global switches, the problem flag, the time
 * window, required fields, the sum limit, customer history, city phone codes and forbidden dish
 * categories. The first gate that fails returns false. Customer history is counted by the private
 * helpers, which fetch the customer's closed orders and count those whose address matches the new
 * one under the configured comparison mode.
 */
package resto.frontDelivery.services;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.config.DeliveryConfirmationAddressComparsionMode;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.PredefinedGuids;
import resto.delivery.dao.DeliveryOrdersDao;
import resto.delivery.order.DeliveryOrder;
import resto.delivery.terminal.DeliveryTerminal;
import resto.front.address.City;
import resto.front.address.DeliveryAddress;
import resto.front.customer.Customer;
import resto.front.customer.dao.CustomerDao;
import resto.front.delivery.DeliveryConfirmationSettings;
import resto.frontDelivery.dto.ExternalDeliveryUpdate;
import resto.frontDelivery.dto.customer.CustomerDto;
import resto.frontDelivery.dto.order.DeliveryAddressDto;
import resto.frontDelivery.dto.order.DeliveryOrderDto;
import resto.utils.PhoneUtils;
import resto.utils.log4j.RestoLogger;

public class DeliveryConfirmationService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final DeliveryOrdersDao deliveryOrdersDao;

    @NotNull
    private final CustomerDao customerDao;

    @NotNull
    private final EntityManager entityManager;

    public DeliveryConfirmationService(@NotNull DeliveryOrdersDao deliveryOrdersDao, @NotNull CustomerDao customerDao, @NotNull EntityManager entityManager) {
        this.deliveryOrdersDao = deliveryOrdersDao;
        this.customerDao = customerDao;
        this.entityManager = entityManager;
    }

    /**
     * Returns true when the order may be confirmed automatically. It also returns true when
     * confirmation as a whole is switched off or its settings are not stored yet, so true also
     * means that no confirmation step applies.
     */
    public boolean checkExternalDeliveryCanBeAutomaticallyConfirmed(@NotNull ExternalDeliveryUpdate externalUpdate, @Nullable DeliveryTerminal deliveryTerminal, @NotNull Date now) {
        if (externalUpdate.isForbidConfirm()) {
            return false;
        }

        final DeliveryConfirmationSettings deliveryConfirmationSettings;
        // A RestoException from the singleton lookup is taken to mean the settings were never
        // saved, and the order passes as if confirmation were disabled.
        try {
            deliveryConfirmationSettings = entityManager.getSingleton(DeliveryConfirmationSettings.class);
        } catch (RestoException e) {
            LOG.info("DeliveryConfirmationSettings not present yet, assuming delivery confirmation disabled");
            //предполагаем, что автоматическое подтверждение отключено
            return true;
        }
        // With confirmation disabled, every order passes. With confirmation enabled but automatic
        // confirmation of external orders off, every external order is held back.
        if (!deliveryConfirmationSettings.isConfirmationEnabled()) {
            return true;
        }
        if (!deliveryConfirmationSettings.isConfirmExternalOrdersAutomatically()) {
            return false;
        }

        final DeliveryOrderDto order = externalUpdate.getDeliveryOrder();
        final CustomerDto customer = externalUpdate.getCustomer();

        if (order.getProblem().hasProblem()) {
            return false; // есть проблема с заказом - приостанавливаем обработку
        }

        // Minutes are converted to milliseconds, so 30 minutes gives 30*60*1000 = 1,800,000 ms;
        // the 60L keeps the product in long arithmetic. A zero interval blocks every order.
        final long confirmAllowedTime = deliveryConfirmationSettings.getConfirmAllowedIntervalInMinutes() * 60L * 1000L;
        if (confirmAllowedTime == 0) {
            return false;
        } else {
            // Example: a delivery at 14:00 with now at 13:20 leaves 40 minutes, which is over a
            // 30-minute window, so the order waits. A delivery time already in the past gives a
            // negative difference and passes.
            if (order.getDeliveryDate().getTime() - now.getTime() > confirmAllowedTime) {
                return false; // =====>> это не ошибка! запрет - до указанного времени заказ трогать нельзя
            }
        }

        if (isAnyRequiredFieldsEmpty(order, deliveryTerminal)) {
            return false; // запрещается подтверждать заказ, если не заполнены какие-то поля
        }

        // compareTo below zero means the limit is less than the order sum, so an order exactly
        // equal to the limit still passes.
        if (deliveryConfirmationSettings.isSumLimitation() && deliveryConfirmationSettings.getSumLimit().compareTo(order.getOrderSum()) < 0) {
            return false; // не позволяем подтвердить заказ, пока его сумма превышает указанный лимит
        }

        // A missing customer DTO is treated the same as a customer that is not found in the
        // database.
        final Customer existingCustomer = customer != null ?
                customerDao.getCustomerByIdNullable(customer.getCustomerId()) : null;
        // An unknown customer has no history, so it passes this gate only when no paid orders are
        // required. The phone and category gates below still apply to it.
        if (existingCustomer == null) {
            // Заказчика в базе нет
            if (deliveryConfirmationSettings.getConfirmPaidOrdersCountNeeded() != 0) {
                return false;
            }
        } else {
            if (deliveryConfirmationSettings.isForbidForCustomerInBlackList() &&
                    existingCustomer.getBlackListInfo() != null && existingCustomer.getBlackListInfo().isInBlackList()) {
                return false;
            }

            // The history count runs only for a positive threshold. The blacklist test above runs
            // first, so a blacklisted customer fails whatever its history.
            if (deliveryConfirmationSettings.getConfirmPaidOrdersCountNeeded() > 0 &&
                    !checkThresholdPaidOrdersCountNeeded(deliveryOrdersDao,
                            existingCustomer, deliveryConfirmationSettings.getAddressComparsionMode(), order.getAddress(), deliveryConfirmationSettings.getConfirmPaidOrdersCountNeeded())) {
                return false;
            }
        }

        if (deliveryConfirmationSettings.isForbidForCityPhone()) {
            // The city code is taken from the order's phone number. A number whose code appears in
            // any City's phone codes counts as a landline and blocks confirmation.
            final String code = PhoneUtils.getCityCode(order.getPhoneNumber());
            if (StringUtils.isBlank(code)) {
                return false; // код города пустой? --> не подтверждаем заказ
            }

            // This local variable shadows the injected field; the cities are loaded through the
            // EntityManager obtained from the service locator.
            final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            for (final City city : entityManager.getAll(City.class)) {
                if (city.getPhoneCodes() != null && city.getPhoneCodes().contains(code)) {
                    return false; // телефон городской --> не подтверждаем заказ
                }
            }
        }

        if (deliveryConfirmationSettings.isForbidByDishCategory()) {
            // The loops compare every forbidden category with every product. The first product
            // whose category equals a forbidden one blocks the order.
            for (final ProductCategory category : deliveryConfirmationSettings.getForbiddenCategories()) {
                for (final Product product : order.getProducts()) {
                    if (Objects.equals(category, product.getCategory())) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Counts the customer's closed orders whose address matches the new one and returns true as
     * soon as the count reaches the threshold. With a threshold of 2 and past addresses A, B, A
     * against a new address A, it returns true on the third order; with too few matches it returns
     * false.
     */
    private static boolean checkThresholdPaidOrdersCountNeeded(@NotNull DeliveryOrdersDao deliveryOrdersDao, @NotNull Customer existingCustomer,
                                                               @Nullable DeliveryConfirmationAddressComparsionMode addressComparsionMode,
                                                               @Nullable DeliveryAddressDto address, long confirmPaidOrdersCountNeeded) {
        int paidOrdersCount = 0;

        final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        // When the history limit property is enabled, its value limits how many closed orders are
        // fetched; otherwise null is passed as the limit.
        final Integer maxResults = restoProperties.isEnableCustomerDeliveryHistoryMaxResults()
                ? restoProperties.getCustomerDeliveryHistoryMaxResults() : null;
        final List<DeliveryOrder> customerOrders = deliveryOrdersDao.getCustomerClosedDeliveryOrders(
                existingCustomer, maxResults);

        for (final DeliveryOrder deliveryOrder : customerOrders) {
            if (isAddressSame(deliveryOrder.getAddress(), address, addressComparsionMode)) {
                ++paidOrdersCount;
                if (paidOrdersCount >= confirmPaidOrdersCountNeeded) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Сравнение адреса прошлого заказа с адресом нового заказа.
     *
     * @param address      адрес прошлого заказа
     * @param orderAddress адрес нового заказа
     * @param mode         режим сравнения
     * @return true, если адреса совпадают, false если не совпадают
     */
    private static boolean isAddressSame(@Nullable DeliveryAddress address, @Nullable DeliveryAddressDto orderAddress,
                                         @Nullable DeliveryConfirmationAddressComparsionMode mode) {
        // With no mode or with NO_COMPARSION every past order counts, and the same holds when the
        // new order has no address.
        if (mode == null || mode == DeliveryConfirmationAddressComparsionMode.NO_COMPARSION) {
            return true;
        }

        if (orderAddress == null) {
            return true;
        }

        // Once comparison is on, a past order without an address never matches.
        if (address == null) {
            return false;
        }

        // Street, house and building must always match, with the street compared by id. The flat
        // is compared only in COMPARE_FLAT mode; any other mode ignores it.
        return Objects.equals(orderAddress.getStreet().getStreetId(), address.getStreet().getId()) &&
                Objects.equals(orderAddress.getHouse(), address.getHouse()) &&
                Objects.equals(orderAddress.getBuilding(), address.getBuilding()) &&
                (mode != DeliveryConfirmationAddressComparsionMode.COMPARE_FLAT || Objects.equals(orderAddress.getFlat(), address.getFlat()));
    }

    /**
     * Returns true when something needed for confirmation is missing: the terminal, the customer's
     * name or phones when a customer is given, or, for orders that are not self-service, a real
     * street and a house number.
     */
    private static boolean isAnyRequiredFieldsEmpty(@NotNull DeliveryOrderDto order,
                                                    @Nullable DeliveryTerminal deliveryTerminal) {

        // если нет терминала, невозможно подтвердить заказ
        if (deliveryTerminal == null) return true;

        // если заказчик указан, его имя и телефоны должны быть заполнены
        if (order.getCustomer() != null) {
            if (order.getCustomer().getCustomerName().isEmpty()) return true;
            if (order.getCustomer().getPhones().isEmpty()) return true;
        }

        if (!order.isSelfService()) {
            // A street id equal to the predefined empty-street GUID counts as no street.
            if (com.google.common.base.Objects.equal(order.getAddress().getStreet().getStreetId(), PredefinedGuids.EMPTY_STREET_ID.getId())) return true;
            if (order.getAddress().getHouse() == null) return true;
        }
        return false;
    }
}
