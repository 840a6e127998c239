/*
 * Turns an external order request into an ExternalDeliveryUpdate that carries a customer DTO, a
 * fully built DeliveryOrderDto, the target terminal id and any customers derived from organization
 * details on payments. The public convert first mutates the request: it fills a missing customer
 * id, may move an aggregator's customer data onto the order and drop the customer, and normalizes
 * every phone. It then resolves or creates the customer DTO, and builds the order: marketing
 * source, order type, address, combos, items priced for the terminal and delivery date, payments,
 * discounts and the total. Hard validation failures throw IikoBizRequestProcessException, most
 * with a numeric code and a localized text. Softer address problems are appended to the order's
 * problem text instead, so the order is still created.
 */
package resto.iikonet.orders.converters;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.sales.OrderServiceType;
import resto.back.sales.OrderType;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.ProductSize;
import resto.brand.out.BrandInfo;
import resto.config.Conception;
import resto.config.DeliveryNumberGenerationOption;
import resto.core.RestoServiceLocator;
import resto.customer.CustomerPhoneDto;
import resto.customer.CustomerSearcher;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.dbsetup.DbSetupImpl;
import resto.delivery.dao.DeliveryDiscountDao;
import resto.delivery.terminal.DeliveryPluginProtocol;
import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.terminal.dao.DeliveryTerminalDao;
import resto.front.CafeSetup;
import resto.front.Gender;
import resto.front.address.dao.CityDao;
import resto.front.address.dao.StreetDao;
import resto.front.address.service.StreetSearcher;
import resto.front.card.DiscountCard;
import resto.front.card.DiscountCardType;
import resto.front.card_processing.iikoCard5.IikoCard5Settings;
import resto.front.delivery.DeliverySettings;
import resto.front.marketing.MarketingSource;
import resto.front.payment.CashPaymentType;
import resto.front.payment.ConfigurablePaymentType;
import resto.front.payment.ExternalApiPaymentType;
import resto.front.payment.IikoCard51PaymentType;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentGroup;
import resto.front.payment.PaymentProcessingType;
import resto.front.payment.PaymentType;
import resto.front.reserve.Region;
import resto.frontDelivery.converters.CustomerConverter;
import resto.frontDelivery.converters.DeliveryOrderConverter;
import resto.frontDelivery.converters.StreetConverter;
import resto.frontDelivery.discounts.DiscountsHelper;
import resto.frontDelivery.dto.ExternalDeliveryUpdate;
import resto.frontDelivery.dto.conception.ConceptionDto;
import resto.frontDelivery.dto.customer.AddressDto;
import resto.frontDelivery.dto.customer.CustomerDto;
import resto.frontDelivery.dto.customer.CustomerEmailDto;
import resto.frontDelivery.dto.customer.DiscountCardTypeDto;
import resto.frontDelivery.dto.deliveryDiscount.DeliveryDiscountDto;
import resto.frontDelivery.dto.marketing.MarketingSourceDto;
import resto.frontDelivery.dto.order.DeliveryAddressDto;
import resto.frontDelivery.dto.order.DeliveryOrderComboDto;
import resto.frontDelivery.dto.order.DeliveryOrderDto;
import resto.frontDelivery.dto.order.DeliveryOrderGuestDto;
import resto.frontDelivery.dto.order.DeliveryOrderItemDto;
import resto.frontDelivery.dto.order.DeliveryOrderItemModifierDto;
import resto.frontDelivery.dto.order.DeliveryOrderItemStatusDto;
import resto.frontDelivery.dto.order.DeliveryStatusDto;
import resto.frontDelivery.dto.order.OrderTypeDto;
import resto.frontDelivery.dto.order.PaymentTypeDto;
import resto.frontDelivery.dto.paymentitem.CashDeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.ChequeAdditionalInfoDto;
import resto.frontDelivery.dto.paymentitem.DeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.OrganizationDetailsInfoDto;
import resto.frontDelivery.dto.paymentitem.noncash.CardDeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.noncash.ExternalApiDeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.noncash.iikoCard51.IikoCard51DeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.noncash.iikoCard51.IikoCard51SearchScopeDto;
import resto.frontDelivery.dto.paymentitem.noncash.iikoNet.IikoNetDeliveryPaymentItemDto;
import resto.frontDelivery.dto.product.ProductDto;
import resto.frontDelivery.dto.product.ProductGroupDto;
import resto.frontDelivery.dto.product.ProductSizeDto;
import resto.frontDelivery.products.GroupChoiceBinding;
import resto.frontDelivery.products.ProductsHelper;
import resto.frontDelivery.products.SimpleChoiceBinding;
import resto.frontDelivery.services.DeliveryRestrictionsService;
import resto.iikobiz.IikoBizRequestProcessException;
import resto.iikonet.orders.Address;
import resto.iikonet.orders.DiscountInfo;
import resto.iikonet.orders.Order;
import resto.iikonet.orders.OrderCombo;
import resto.iikonet.orders.OrderItem;
import resto.iikonet.orders.OrderItemModifier;
import resto.iikonet.orders.OrderRequest;
import resto.iikonet.orders.OrderRequestConverterService;
import resto.iikonet.orders.payments.ChequeAdditionalInfo;
import resto.iikonet.orders.payments.DeliveryPaymentItem;
import resto.iikonet.orders.payments.IikoNetPaymentInfo;
import resto.iikonet.orders.payments.OrganizationDetailsInfo;
import resto.iikonet.orders.payments.iikoCard5.IikoCard5AuthorizationData;
import resto.iikonet.orders.payments.iikoCard5.IikoCard5PaymentData;
import resto.iikonet.orders.payments.iikoCard5.IikoCard5PaymentInfo;
import resto.iikonet.orders.payments.iikoCard5.IikoCard5WalletPayment;
import resto.iikonet.orders.payments.iikoCard51.IikoCard51PaymentInfo;
import resto.iikonet.orders.payments.iikoCard51.IikoCard51SearchScope;
import resto.licensing.LicenseService;
import resto.licensing.RegionalFeatureId;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.PhoneUtils;
import resto.utils.Util;
import resto.utils.log4j.RestoLogger;

import static com.google.common.base.Predicates.compose;
import static com.google.common.base.Predicates.equalTo;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static org.apache.commons.lang3.StringUtils.trimToEmpty;
import static resto.customer.CustomerSearcherType.CUSTOMERS_COUNTERAGENT;
import static resto.customer.CustomerSearcherType.ORDER_REQUEST;
import static resto.db.PredefinedGuids.PAYMENT_TYPE_CASH;
import static resto.localization.LocalizationUtil.getMessage;
import static resto.utils.DecimalUtils.MATH_MONEY_STRATEGY;
import static resto.utils.DecimalUtils.guardNulls;

public final class OrderRequestConverter {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Shared by all instances and used only when the cafe's delivery numbering option is RANDOM.
     */
    private static final Random RANDOM = new Random();
    /**
     * Exclusive upper bound for Random.nextInt, so generated delivery numbers fall in 0..99998 and
     * are not checked for collisions here.
     */
    private static final int MAX_DELIVERY_NUMBER = 99999;

    /**
     * Максимальная длина в строках адреса при создании.
     */

    private static final int ADDITIONAL_ADDRESS_FIELDS_LENGTH = 10;

    /**
     * Максимальная длина в строках адреса при создании (адресная система ОАЭ).
     */
    private static final int ADDITIONAL_UAE_ADDRESS_FIELDS_LENGTH = 100;

    /**
     * Максимальная длина строки адреса для ОАЭ.
     */
    private static final int UAE_ADDRESS_DETAILS_LENGTH = 500;

    /**
     * Collaborators are injected once and never reassigned; the converter keeps no per-request
     * state in fields, so everything a conversion needs travels through parameters and the DTOs
     * being built.
     */
    @NotNull private final EntityManager entityManager;
    @NotNull private final StreetDao streetDao;
    @NotNull private final CityDao cityDao;
    @NotNull private final CustomerSearcher customerSearcher;
    @NotNull private final StreetSearcher streetSearcher;
    @NotNull private final DeliveryTerminalDao deliveryTerminalDao;
    @NotNull private final DeliveryRestrictionsService deliveryRestrictionsService;
    @NotNull private final DeliveryDiscountDao deliveryDiscountDao;

    public OrderRequestConverter(
        @NotNull EntityManager entityManager,
        @NotNull StreetDao streetDao,
        @NotNull CityDao cityDao,
        @NotNull CustomerSearcher customerSearcher,
        @NotNull StreetSearcher streetSearcher,
        @NotNull DeliveryTerminalDao deliveryTerminalDao,
        @NotNull DeliveryRestrictionsService deliveryRestrictionsService,
        @NotNull DeliveryDiscountDao deliveryDiscountDao
    ) {
        // The constructor only stores its arguments; the NotNull annotations are the sole guard
        // against null collaborators.
        this.entityManager = entityManager;
        this.streetDao = streetDao;
        this.cityDao = cityDao;
        this.customerSearcher = customerSearcher;
        this.streetSearcher = streetSearcher;
        this.deliveryTerminalDao = deliveryTerminalDao;
        this.deliveryRestrictionsService = deliveryRestrictionsService;
        this.deliveryDiscountDao = deliveryDiscountDao;
    }

    /**
     * The order of steps matters: preprocessing must run first because it normalizes phones and
     * may remove the customer; the customer DTO is built before the order so the order can use its
     * name and marketing source; counteragent customers are derived last because they read payment
     * items created during order conversion.
     */
    @UsesDB
    @NotNull
    public ExternalDeliveryUpdate convert(@NotNull OrderRequest orderRequest,
                                          @NotNull String sourceKey) {
        // Mutates orderRequest in place, so every later read of the customer or the phones sees
        // the normalized values.
        preprocessOrderRequest(orderRequest);

        CustomerDto customerDto = null;
        // The customer can be null either because the request had none or because preprocessing
        // removed it for an aggregator order.
        if (orderRequest.getCustomer() != null) {
            // The order phone is passed along so that, when it differs from the customer's phone,
            // it is stored as an extra, non-main phone on the customer.
            customerDto = convert(orderRequest.getCustomer(), orderRequest.getOrder().getPhone());
        }
        var deliveryOrderDto = convert(orderRequest, customerDto, sourceKey);

        // A request without a terminal id yields a null terminal id in the update, leaving
        // terminal choice to the consumer of the update.
        final Guid deliveryTerminalId = orderRequest.getDeliveryTerminalId() != null ?
            Guid.parseUUID(orderRequest.getDeliveryTerminalId()) : null;

        // Must run after the order DTO exists, since it walks deliveryOrderDto's payment items and
        // may attach organization details to the order's customer.
        final List<CustomerDto> customersWithCounteragentInfoDto = convertCounteragentInfoToCustomersDto(deliveryOrderDto);

        // The raw discountOrIncreaseSum from the request is passed alongside the discounts already
        // computed into the order DTO.
        return new ExternalDeliveryUpdate(customerDto,
            deliveryOrderDto,
            deliveryTerminalId,
            orderRequest.isForbidConfirmation(),
            orderRequest.getOrder().getDiscountOrIncreaseSum(),
            customersWithCounteragentInfoDto);
    }

    private void preprocessOrderRequest(OrderRequest orderRequest) {
        // A random id is assigned before customer lookup so that, when no stored customer matches,
        // the new CustomerDto is created with this id.
        if (orderRequest.getCustomer() != null && orderRequest.getCustomer().getId() == null) {
            orderRequest.getCustomer().setId(UUID.randomUUID());
        }

        // Runs before phone normalization, so a customer removed here is never normalized and its
        // name and comment are already merged into the order.
        setNullCustomerIfNeed(orderRequest);

        // Phone normalization always uses the "ru" culture; only the country code varies, taken
        // from the CafeSetup singleton.
        String cultureName = "ru";
        String countryCode = entityManager.getSingleton(CafeSetup.class).getCountryPhoneCode();

        // The order phone is normalized whether or not a customer is present.
        orderRequest.getOrder().setPhone(PhoneUtils.normalize(orderRequest.getOrder().getPhone(), cultureName, countryCode));
        if(orderRequest.getCustomer() != null) {
            orderRequest.getCustomer().setPhone(PhoneUtils.normalize(orderRequest.getCustomer().getPhone(),
                cultureName,
                countryCode));

            // Additional phones may be null, so the list is only walked when present; each entry
            // is normalized in place.
            if(orderRequest.getCustomer().getAdditionalPhones() != null) {
                for (CustomerPhoneDto cp : orderRequest.getCustomer().getAdditionalPhones()) {
                    cp.setPhone(PhoneUtils.normalize(cp.getPhone(), cultureName, countryCode));
                }
            }
        }
    }

    private void setNullCustomerIfNeed(OrderRequest orderRequest) {
        // Only aggregator requests that still carry a customer are considered, and three gates
        // follow, each logging and returning with the customer untouched: the server property must
        // allow customerless deliveries, a terminal id must be present, and that terminal must
        // support the NULLABLE_CUSTOMER protocol.
        if (orderRequest.isAggregator() && orderRequest.getCustomer() != null) {
            if (!RestoServiceLocator.get(RestoProperties.class).isEnableToCreateDeliveryWithoutCustomer()) {
                LOG.info("Cannot set null customer for delivery from aggregator: enable-create-delivery-without-customer = false.");
                return;
            }

            if (orderRequest.getDeliveryTerminalId() == null) {
                LOG.info("Cannot set null customer for delivery from aggregator: terminal is not set.");
                return;
            }

            // The terminal is loaded only after the cheaper property and id checks have passed.
            var terminal = deliveryTerminalDao.getDeliveryTerminalById(Guid.parseUUID(orderRequest.getDeliveryTerminalId()));
            if (!terminal.isProtocolSupported(DeliveryPluginProtocol.NULLABLE_CUSTOMER)) {
                LOG.info("Cannot set null customer for delivery from aggregator: terminal is not supported delivery without customer.");
                return;
            }

            // The order's customer name becomes "surname name" when a surname exists, for example
            // surname "A" and name "B" give "A B"; otherwise just the name is used.
            if (isNotEmpty(orderRequest.getCustomer().getSurName())) {
                orderRequest.getOrder().setCustomerName(String.format("%s %s",
                    orderRequest.getCustomer().getSurName(),
                    orderRequest.getCustomer().getName()));
            } else {
                orderRequest.getOrder().setCustomerName(orderRequest.getCustomer().getName());
            }

            // A customer comment is appended to the order comment with a single space, for example
            // "x" and "y" give "x y"; with no order comment the customer comment is used alone.
            if (isNotEmpty(orderRequest.getCustomer().getComment())) {
                if (isNotEmpty(orderRequest.getOrder().getComment())) {
                    orderRequest.getOrder().setComment(String.format("%s %s",
                        orderRequest.getOrder().getComment(),
                        orderRequest.getCustomer().getComment()));
                } else {
                    orderRequest.getOrder().setComment(orderRequest.getCustomer().getComment());
                }
            }

            // Cleared last, after name and comment have been copied, because the later steps of
            // convert read the customer from the request.
            orderRequest.setCustomer(null);
        }
    }

    @NotNull
    private List<CustomerDto> convertCounteragentInfoToCustomersDto(@NotNull DeliveryOrderDto deliveryOrderDto) {
        // customers collects only the customers created here and is what is returned;
        // allDeliveryCustomers also holds the order's main customer so payment items can be
        // matched against it.
        final var customers = Lists.<CustomerDto>newArrayList();
        final var allDeliveryCustomers = Lists.<CustomerDto>newArrayList();

        if (deliveryOrderDto.getCustomer() != null) {
            allDeliveryCustomers.add(deliveryOrderDto.getCustomer());
        }

        // For each payment item with organization details, matching is tried in a fixed order: by
        // customer id, then by organization code, then by accounting reason code; the first hit
        // gets the details attached and the loop moves on.
        for (DeliveryPaymentItemDto paymentItem : deliveryOrderDto.getPaymentItems()) {
            final var organizationDetailsInfo = paymentItem.getOrganizationDetailsInfo();

            if (organizationDetailsInfo == null) {
                continue;
            }

            // FluentIterable.first returns an Optional, so an absent match simply falls through to
            // the next matching rule.
            var findCustomerDto = FluentIterable
                .from(allDeliveryCustomers)
                .filter(c -> Objects.equals(c.getCustomerId(),
                    paymentItem.getOrganizationDetailsInfo().getCustomerId()))
                .first();

            if (findCustomerDto.isPresent()) {
                findCustomerDto.get().setCounteragentInfo(paymentItem.getOrganizationDetailsInfo());
                // Rewriting the details' customer id keeps the payment item pointing at the
                // customer that now owns the details.
                organizationDetailsInfo.setCustomerId(findCustomerDto.get().getCustomerId());
                continue;
            }

            // Code matching only compares against customers that already carry counteragent info
            // with a non-null code, so the main customer is matched this way only after an earlier
            // payment item attached details to it.
            if (organizationDetailsInfo.getCode() != null) {
                findCustomerDto = FluentIterable
                    .from(allDeliveryCustomers)
                    .filter(c -> c.getCounteragentInfo() != null && c.getCounteragentInfo().getCode() != null && Objects.equals(c.getCounteragentInfo().getCode(),
                        organizationDetailsInfo.getCode()))
                    .first();

                if (findCustomerDto.isPresent()) {
                    findCustomerDto.get().setCounteragentInfo(paymentItem.getOrganizationDetailsInfo());
                    organizationDetailsInfo.setCustomerId(findCustomerDto.get().getCustomerId());
                    continue;
                }
            }

            // Same as the code rule but on the accounting reason code; it is reached only when
            // neither the id nor the code matched.
            if (organizationDetailsInfo.getAccountingReasonCode() != null) {
                findCustomerDto = FluentIterable
                    .from(allDeliveryCustomers)
                    .filter(c -> c.getCounteragentInfo() != null && c.getCounteragentInfo().getAccountingReasonCode() != null && Objects.equals(c.getCounteragentInfo().getAccountingReasonCode(),
                        organizationDetailsInfo.getAccountingReasonCode()))
                    .first();

                if (findCustomerDto.isPresent()) {
                    findCustomerDto.get().setCounteragentInfo(paymentItem.getOrganizationDetailsInfo());
                    organizationDetailsInfo.setCustomerId(findCustomerDto.get().getCustomerId());
                    continue;
                }
            }

            // No match: a customer is looked up or created from the organization details
            // themselves.
            final var customer = convertCounteragentInfoToCustomerDto(organizationDetailsInfo);

            customers.add(customer);
            // Adding the new customer to allDeliveryCustomers lets later payment items with the
            // same organization reuse it; for example, two payment items with the same code
            // produce one new customer, the second matching by code.
            allDeliveryCustomers.add(customer);
        }

        return customers;
    }

    @NotNull
    private CustomerDto convertCounteragentInfoToCustomerDto(@NotNull OrganizationDetailsInfoDto organizationDetailsInfo) {
        // The search uses the details' customer id and name with the CUSTOMERS_COUNTERAGENT mode;
        // calling toUUID on the customer id means the details must carry one.
        final var existingCustomer = customerSearcher.searchCustomer(
            null,
            organizationDetailsInfo.getCustomerId().toUUID(),
            organizationDetailsInfo.getName(),
            null,
            null,
            null,
            false,
            organizationDetailsInfo,
            CUSTOMERS_COUNTERAGENT,
            null);

        // Logged only when the stored customer already has counteragent info; a found customer
        // without it is still used silently.
        if (existingCustomer != null && existingCustomer.getCounteragentInfo() != null) {
            LOG.info(String.format(
                "JMS: Process external order / check order creation, customer with organization details found, id: %s",
                existingCustomer.getId()));
        }

        var customerDto = existingCustomer == null ? null :
            CustomerConverter.createCustomerDto(existingCustomer);
        // The organization name is trimmed before use, so a name of only spaces counts as empty.
        final var customerName = organizationDetailsInfo.getName().trim();

        // Without a stored customer a new one is made with the details' customer id, and an empty
        // name is rejected with code 103; a stored customer keeps its own name unless the details
        // supply a non-empty one.
        if (customerDto == null) {
            if (customerName.isEmpty()) {
                throw new IikoBizRequestProcessException("Customer name is empty", "103",
                    getMessage(RestoServerErrors.CustomerNameIsEmptyException));
            }

            customerDto = new CustomerDto(organizationDetailsInfo.getCustomerId(), customerName);
        } else {
            if (isNotEmpty(customerName)) {
                customerDto.setCustomerName(customerName);
            }
        }

        // The details are attached to the chosen customer and their customer id is synced to it,
        // which matters when the stored customer's id differs from the id in the request.
        customerDto.setCounteragentInfo(organizationDetailsInfo);
        organizationDetailsInfo.setCustomerId(customerDto.getCustomerId());

        return customerDto;
    }

    @NotNull
    private CustomerDto convert(@NotNull final resto.customer.CustomerDto customer, @Nullable final String orderPhone) {
        // When the max-results property is disabled the cap is null, leaving the search unbounded
        // as far as this code is concerned.
        final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        final Integer searchCustomersMaxResults = restoProperties.isEnableCreateDeliverySearchCustomersMaxResults()
                ? restoProperties.getCreateDeliverySearchCustomersMaxResults()
                : null;

        // The search runs in ORDER_REQUEST mode on the request customer, whose phones were
        // normalized and whose id was filled in preprocessing.
        final var existingCustomer = customerSearcher.searchCustomer(
                customer,
                ORDER_REQUEST,
                searchCustomersMaxResults);

        if (existingCustomer != null) {
            LOG.info(String.format(
                    "JMS: Process external order / check order creation, customer found, id: %s",
                    existingCustomer.getId()));
        }

        // A found customer is converted to a DTO and then overlaid with request values; otherwise
        // a new DTO is built from the request id and trimmed name.
        var customerDto = existingCustomer == null ? null :
                CustomerConverter.createCustomerDto(existingCustomer);
        final String customerName = customer.getName().trim();
        if (customerDto == null) {
            // A new customer needs a non-empty trimmed name, otherwise code 103 is thrown; a found
            // customer tolerates an empty request name and keeps its stored one.
            if (customerName.isEmpty()) {
                throw new IikoBizRequestProcessException("Customer name is empty", "103",
                        getMessage(RestoServerErrors.CustomerNameIsEmptyException));
            }
            customerDto = new CustomerDto(Guid.fromUUID(customer.getId()), customerName);
        }

        // A non-empty request name overrides the stored name of a found customer.
        if (isNotEmpty(customerName)) {
            customerDto.setCustomerName(customerName);
        }

        if (isNotEmpty(customer.getSurName())) {
            customerDto.setCustomerSurname(customer.getSurName());
        }

        // Birthdays are parsed as dd.MM.yyyy; when parsing yields null the stored birthdate stays
        // unchanged instead of failing the request.
        if (isNotEmpty(customer.getBirthday())) {
            final Date birthday = customer.getBirthday() == null ? null :
                    DateUtils.parseSafe(customer.getBirthday(), "dd.MM.yyyy");
            if (birthday != null) {
                customerDto.setBirthdate(birthday);
            }
        }

        // NOT_SPECIFIED leaves the stored gender alone; any other value overwrites it.
        if (customer.getSex() != Gender.NOT_SPECIFIED) {
            customerDto.setGender(customer.getSex());
        }

        // The request phone is trimmed and must be non-null; it becomes the customer's only main
        // phone.
        final String phone = customer.getPhone().trim();
        //обработать как основной телефон, с установкой isMain = true;
        for (final resto.frontDelivery.dto.customer.CustomerPhoneDto currPhone : customerDto.getPhones()) {
            // Every existing phone loses its main flag first, so whatever happens next leaves the
            // request phone as the main one.
            currPhone.setMain(false);
        }
        // A phone not already stored (compared ignoring case) is appended as main; otherwise every
        // stored entry equal to it ignoring case is flagged main again.
        if (!isPhoneExist(customerDto.getPhones(), phone)) {
            addCustomerPhoneDto(customerDto, phone, "", true);
        } else {
            for (final resto.frontDelivery.dto.customer.CustomerPhoneDto customerPhoneDto : customerDto.getPhones()) {
                if (phone.equalsIgnoreCase(customerPhoneDto.getPhoneNumber())) {
                    customerPhoneDto.setMain(true);
                }
            }
        }

        //обработать как дополнительный телефон, с установкой isMain = false;
        if (orderPhone != null && !phone.equals(orderPhone) && !isPhoneExist(customerDto.getPhones(), orderPhone)) {
            // The order phone is compared with the main phone exactly but with the stored list
            // ignoring case; it is added only when it is new, and as a non-main phone, so the main
            // flag stays on the request phone.
            addCustomerPhoneDto(customerDto, orderPhone, "", false);
        }

        // A non-blank email is added only when no stored email equals it exactly; the new one
        // becomes the main email through addCustomerEmailDto.
        if (StringUtils.isNoneBlank(customer.getEmail()) && !customerDto.getEmails().stream().anyMatch(e -> e.getEmail().equals(customer.getEmail()))) {
            addCustomerEmailDto(customerDto, customer.getEmail(), "");
        }

        // Always overwritten, so a found customer's notification setting follows the request even
        // when the request leaves it false.
        customerDto.setReceivesNotifications(customer.isShouldReceivePromoActionsInfo());

        final String customerComment = customer.getComment();
        // The comment is trimmed only after the emptiness check, so a comment of spaces is stored
        // as an empty string.
        if (isNotEmpty(customerComment)) {
            customerDto.setCustomerComment(customerComment.trim());
        }

        return customerDto;
    }

    private static void addCustomerPhoneDto(@NotNull final CustomerDto customerDto,
                                            @NotNull final String phone,
                                            @Nullable final String comment,
                                            final boolean isMain){
        // Adding a main phone first clears every existing main flag, keeping at most one main
        // phone; non-main additions leave the flags alone and the caller is responsible for
        // skipping duplicates.
        if(isMain){
            //для main ищем и обнуляем, чтобы не было больше 1 штуки
            for (final resto.frontDelivery.dto.customer.CustomerPhoneDto customerPhoneDto : customerDto.getPhones()) {
                customerPhoneDto.setMain(false);
            }
        }

        customerDto.getPhones().add(new resto.frontDelivery.dto.customer.CustomerPhoneDto(phone, comment, isMain));
    }

    private static void addCustomerEmailDto(@NotNull final CustomerDto customerDto,
        @NotNull final String email,
        @Nullable final String comment) {
        // Every added email becomes the main one, so existing main flags are cleared first;
        // duplicate checks are the caller's job.
        for (final var emailDto : customerDto.getEmails()) {
            emailDto.setMain(false);
        }

        customerDto.getEmails().add(new CustomerEmailDto(email, comment, true));
    }

    private static boolean isPhoneExist(final Iterable<resto.frontDelivery.dto.customer.CustomerPhoneDto> phones,
                                        final String phone) {
        // Case-insensitive match on the phone number; null entries are skipped, but each entry's
        // phone number must be non-null.
        return FluentIterable.from(phones)
            .anyMatch(new Predicate<resto.frontDelivery.dto.customer.CustomerPhoneDto>() {
                @Override
                public boolean apply(@Nullable final resto.frontDelivery.dto.customer.CustomerPhoneDto input) {
                    return input != null && input.getPhoneNumber().equalsIgnoreCase(phone);
                }
            });
    }

    private static void addCustomerAddressDto(@NotNull final CustomerDto customerDto,
                                              @NotNull final AddressDto customerAddressDto){
        // Mirrors addCustomerPhoneDto: a main address demotes all stored addresses before being
        // appended to the customer's live address list.
        if(customerAddressDto.isMain()){
            //для main ищем и обнуляем, чтобы не было больше 1 штуки
            for (final AddressDto addressDto : customerDto.getAddresses()) {
                addressDto.setMain(false);
            }
        }

        customerDto.getAddresses().add(customerAddressDto);
    }

    @NotNull
    private DeliveryOrderDto convert(
        @NotNull final OrderRequest orderRequest,
        @Nullable final CustomerDto customerDto,
        @NotNull final String sourceKey
        )
    {
        final Order order = orderRequest.getOrder();
        var deliveryOrderDto = new DeliveryOrderDto();
        // A source key carried in the request wins over the key the caller passed in, and the
        // chosen key is reused for the marketing source, street creation and the order's stored
        // sourceKey.
        var finalSourceKey = StringUtils.isNotEmpty(orderRequest.getSourceKey()) ? orderRequest.getSourceKey() : sourceKey;
        deliveryOrderDto.setMarketingSource(convertMarketingSource(
            finalSourceKey,
            order.getMarketingSource(),
            order.getMarketingSourceId()));

        // Если не удалось определить источник из запроса, используем источник клиента.
        if (deliveryOrderDto.getMarketingSource() == null
                && customerDto != null
                && customerDto.getMarketingSource() != null) {
            deliveryOrderDto.setMarketingSource(customerDto.getMarketingSource());
        }

        // The terminal is loaded once and reused when pricing every item and modifier; with no
        // terminal id it stays null for pricing.
        DeliveryTerminal terminal = orderRequest.getDeliveryTerminalId() != null ?
            deliveryTerminalDao.getDeliveryTerminalById(Guid.parseUUID(orderRequest.getDeliveryTerminalId())) : null;


        // The delivery id is the request's order id, so the same external order maps to the same
        // delivery id.
        deliveryOrderDto.setDeliveryId(Guid.fromUUID(order.getId()));
        deliveryOrderDto.setDeliveryStatus(DeliveryStatusDto.UNCONFIRMED);

        final DeliverySettings settings = CafeSetup.getCafe().getDeliverySettings();
        // Only the RANDOM numbering option assigns a number here; with any other option the
        // delivery number stays unset in this DTO.
        if (settings.getDeliveryNumberGenerationOption() == DeliveryNumberGenerationOption.RANDOM) {
            deliveryOrderDto.setDeliveryNumber(Integer.toString(RANDOM.nextInt(MAX_DELIVERY_NUMBER)));
        }

        //гость один
        final Guid guestId = Guid.next();

        //Имя клиента
        var customerName = customerDto != null ? StringUtils.trim(String.format("%s %s", StringUtils.trimToEmpty(customerDto.getCustomerSurname()), customerDto.getCustomerName())) : orderRequest.getOrder().getCustomerName();

        // With a customer DTO the name is "surname name" trimmed, so a missing surname yields just
        // the name; without one, the order's customer name is used, possibly set during
        // preprocessing, and an empty result falls back to a localized label numbered 1 for the
        // guest only.
        deliveryOrderDto.getDeliveryGuestItems().add(new DeliveryOrderGuestDto(guestId,
                customerName == null || customerName.isEmpty() ? getMessage(RestoServerResources.GuestNumFormat, 1) : customerName));

        deliveryOrderDto.setCustomerName(customerName);

        //Кол-во персон
        if (order.getPersonsCount() < 0) {
            throw new IikoBizRequestProcessException("Persons number should be positive.");
        }
        // Zero persons is treated as one, while a negative count has already been rejected above;
        // for example 0 gives 1 and 3 stays 3.
        if (order.getPersonsCount() == 0) {
            deliveryOrderDto.setPersonsCount(1); // default value
        } else {
            deliveryOrderDto.setPersonsCount(order.getPersonsCount());
        }

        //клиент
        deliveryOrderDto.setCustomer(customerDto);
        // This is the order phone after normalization in preprocessing.
        deliveryOrderDto.setPhoneNumber(order.getPhone());
        // The email comes only from the request customer, so it is null for orders whose customer
        // was removed for an aggregator.
        deliveryOrderDto.setEmailAddress(orderRequest.getCustomer() != null ? orderRequest.getCustomer().getEmail() : null);

        deliveryOrderDto.setSelfService(order.isSelfService());

        // A missing order type id becomes null, which calculateOrderType treats the same as
        // Guid.EMPTY and replaces with the default type.
        final Guid orderTypeIdAsGuid = order.getOrderTypeId() == null ? null : Guid.fromUUID(order.getOrderTypeId());
        final OrderTypeDto orderType = calculateOrderType(orderTypeIdAsGuid, order.isSelfService());
        deliveryOrderDto.setOrderType(orderType);

        //адрес
        if (!order.isSelfService()) {
            // Only courier orders get an address; self-service orders skip address conversion, so
            // street lookup and problem reporting never run for them.
            var deliveryAddressDto = convert(order.getAddress(), deliveryOrderDto, finalSourceKey);
            deliveryOrderDto.setAddress(deliveryAddressDto);
            // The delivery address is copied as a main customer address and stored only if the
            // customer exists, does not already hold an equal address, and it passes
            // addressIsValid; storing it demotes the customer's other addresses.
            AddressDto customerAddressDto = convertDeliveryAddressDtoToAddressDto(deliveryAddressDto, true);
            if (deliveryOrderDto.getCustomer() != null
                    // Этот адрес уже есть у клиента?
                    && !deliveryOrderDto.getCustomer().getAddresses().contains(customerAddressDto)
                    // Валидный?
                    && addressIsValid(customerAddressDto)) {
                addCustomerAddressDto(deliveryOrderDto.getCustomer(), customerAddressDto);
            }
        }

        //комбо
        if (order.getOrderCombos() != null) {
            // Combos are attached to the single guest and added in request order.
            for (OrderCombo orderCombo : order.getOrderCombos()) {
                final DeliveryOrderComboDto orderComboDto = convert(orderCombo, guestId);
                deliveryOrderDto.getDeliveryComboItems().add(orderComboDto);
            }
        }

        //маркетинговые условия
        if (order.getApplicableManualConditions() != null) {
            // Manual condition ids are converted to Guid and appended to whatever the DTO already
            // holds.
            final List<Guid> applicableManualConditionsGuids = order.getApplicableManualConditions()
                .stream()
                .map(Guid::fromUUID)
                .collect(Collectors.toCollection(() -> new LinkedList<>()));

            deliveryOrderDto.getAppliedManualConditions().addAll(applicableManualConditionsGuids);
        }

        //дата доставки
        if (order.getDate() != null) {
            // An explicit date is marked as manually selected, which tells downstream logic not to
            // treat it as a computed date.
            deliveryOrderDto.setDeliveryDate(order.getDate());
            deliveryOrderDto.setDeliveryDateSelectedManuallyForExternalOrder(true);
        } else {
            // Without a date the restriction service corrects it in place; this must happen before
            // items are converted, since item and modifier prices are looked up for the delivery
            // date.
            correctDeliveryDate(deliveryOrderDto, orderRequest.getDeliveryTerminalId());
        }

        //позиции заказа
        int rank = 0;
        // Items keep their request order through rank, starting at 0.
        for (final OrderItem orderItem : order.getItems()) {
            final DeliveryOrderItemDto orderItemDto = convert(orderItem, terminal, deliveryOrderDto.getDeliveryDate());
            orderItemDto.setGuestId(guestId);
            orderItemDto.setRank(rank++);
            deliveryOrderDto.getDeliveryOrderItems().add(orderItemDto);
        }

        // A null or empty payment list counts as no external payments and later triggers the
        // default cash payment.
        boolean existExternalPaymentItems = order.getPaymentItems() != null && !order.getPaymentItems().isEmpty();
        if (existExternalPaymentItems) {
            //платежные позиции
            for (DeliveryPaymentItem iikoBizPaymentItemDto : order.getPaymentItems()) {
                // Each external payment is validated and converted; any invalid item aborts the
                // whole order with an exception.
                DeliveryPaymentItemDto frontPaymentItemDto = convert(iikoBizPaymentItemDto);
                deliveryOrderDto.getPaymentItems().add(frontPaymentItemDto);
            }
        }
        // Discounts are computed after all items exist, because the discount logic reads the items
        // and their summed value.
        List<DeliveryDiscountDto> deliveryDiscountData = createDeliveryDiscountDtoDataIfNeeded(order, deliveryOrderDto, deliveryDiscountDao, entityManager);
        // The pre-discount total is item sums plus modifier sums; combo prices are not included.
        BigDecimal sum = calculateSum(deliveryOrderDto);

        for(DeliveryDiscountDto discountDto : deliveryDiscountData) {
            deliveryOrderDto.getDiscounts().add(discountDto);
            // Each discount is subtracted and the running total is clamped at zero: for a 1000
            // total, a 150 discount gives 850, a 1200 discount gives 0, and a negative value of
            // -100 raises it to 1100.
            sum = sum.subtract(guardNulls(discountDto.getDiscountOrIncreaseSum())).max(BigDecimal.ZERO);
        }

        // Without external payments a single cash payment covering the whole discounted sum is
        // added; if the predefined cash payment type is missing, the order is left with no payment
        // items at all.
        if (!existExternalPaymentItems) {
            CashPaymentType cashPaymentType = entityManager.get(CashPaymentType.class, PAYMENT_TYPE_CASH.getId());
            if (cashPaymentType != null) {
                PaymentTypeDto paymentTypeDto = new PaymentTypeDto(cashPaymentType.getId(),
                    cashPaymentType.getName());
                CashDeliveryPaymentItemDto cash = new CashDeliveryPaymentItemDto(Guid.next(),
                    paymentTypeDto,
                    sum,
                    false,
                    true, false,
                    false,
                    false,
                    null, null, null);

                deliveryOrderDto.getPaymentItems().add(cash);
            }
        }

        //сумма заказа
        deliveryOrderDto.setOrderSum(sum);

        //Комментарий
        deliveryOrderDto.setComment(order.getComment());

        //Концепция
        deliveryOrderDto.setConception(convert(order.getConception()));

        deliveryOrderDto.setSourceKey(finalSourceKey);
        deliveryOrderDto.setIikoCard5Coupon(orderRequest.getCoupon());
        deliveryOrderDto.setCustomApiData(orderRequest.getCustomData());

        // A null referrer id stays null instead of being converted.
        deliveryOrderDto.setReferrerId(orderRequest.getReferrerId() != null ? Guid.fromUUID(orderRequest.getReferrerId()) : null);

        return deliveryOrderDto;
    }

    private void correctDeliveryDate(
            @NotNull DeliveryOrderDto deliveryOrderDto,
            @Nullable UUID predefinedDeliveryTerminalId) {
        // The predefined terminal is loaded only when the request names one; otherwise the
        // restriction service gets null.
        DeliveryTerminal predefinedDeliveryTerminal = null;
        if (predefinedDeliveryTerminalId != null) {
            predefinedDeliveryTerminal =
                deliveryTerminalDao.getDeliveryTerminalById(Guid.parseUUID(predefinedDeliveryTerminalId));
        }

        // The service adjusts deliveryOrderDto's delivery date in place; nothing is returned.
        deliveryRestrictionsService.correctExternalDeliveryDate(
                deliveryOrderDto,
                predefinedDeliveryTerminal,
                (Long) null);
    }

    private OrderTypeDto calculateOrderType(@Nullable Guid orderTypeId, boolean isSelfService) {
        OrderType orderType;
        // A null or Guid.EMPTY id selects the default order type for the self-service mode; any
        // other id must exist or code 170 is thrown.
        if (orderTypeId != null && !Guid.EMPTY.equals(orderTypeId)) {
            orderType = entityManager.get(OrderType.class, orderTypeId);
            if (orderType == null) {
                throw new IikoBizRequestProcessException(
                        String.format("OrderType not found: %s", orderTypeId.toString()),
                        "170",
                        getMessage(RestoServerErrors.OrderTypeNotFound));
            }

            final OrderServiceType orderServiceType = orderType.getOrderServiceType();
            // The stored type's service kind must agree with the request: self-service needs
            // DELIVERY_PICKUP and courier delivery needs DELIVERY_BY_COURIER; for example, a
            // pickup type sent with isSelfService false fails with code 171.
            if (isSelfService && orderServiceType != OrderServiceType.DELIVERY_PICKUP
                    || !isSelfService && orderServiceType != OrderServiceType.DELIVERY_BY_COURIER) {

                throw new IikoBizRequestProcessException(
                        String.format("OrderType's service type doesn't match requested self service mode: " +
                                        "orderType %s (%s) has OrderServiceType %s, while requested isSelfService mode is %s.",
                                orderType.getId(),
                                orderType.getName(),
                                orderType.getOrderServiceType(),
                                isSelfService),
                        "171",
                        getMessage(RestoServerErrors.OrderServiceTypeDoesNotMatchSelfServiceMode));
            }
        } else {
            orderType = DeliveryOrderConverter.getDefaultOrderType(isSelfService);
        }

        // Both the explicit and the default branch end in the same DTO conversion.
        return DeliveryOrderConverter.convertOrderType(orderType);
    }


    private DeliveryOrderComboDto convert(@NotNull final OrderCombo orderCombo, @NotNull final Guid guestId) {
        // All combo ids go through Guid.fromUUID, and every combo is bound to the given guest id.
        return new DeliveryOrderComboDto(
            Guid.fromUUID(orderCombo.getId()),
            orderCombo.getName(),
            orderCombo.getAmount(),
            orderCombo.getPrice(),
            Guid.fromUUID(orderCombo.getSourceId()),
            Guid.fromUUID(orderCombo.getProgramId()),
            guestId);
    }

    private DeliveryPaymentItemDto convert(DeliveryPaymentItem paymentItem) {

        PaymentType paymentType = null;

        // The payment type is resolved by id when one is given; only when the id is null is the
        // code used, and having neither is rejected.
        final var iikoBizPaymentTypeDto = paymentItem.getPaymentType();
        if (iikoBizPaymentTypeDto.getId() == null) {
            if (iikoBizPaymentTypeDto.getCode() == null) {
                throw new IikoBizRequestProcessException("Both id and code are null for payment type passed.");
            }
            // Code lookup scans every payment type, matching the code ignoring case, and the first
            // accepted match wins.
            for (final PaymentType pt : entityManager.getAll(PaymentType.class))
            {
                if (iikoBizPaymentTypeDto.getCode().equalsIgnoreCase(pt.getCode())) {
                    if (pt instanceof ExternalApiPaymentType) {
                        // An ExternalApiPaymentType matching by code is accepted only when exactly
                        // one non-deleted IikoCard5Settings relates to it; with none the search
                        // continues to later types, and with more than one Guava's getOnlyElement
                        // throws IllegalArgumentException.
                        final List<IikoCard5Settings> existingSettings = entityManager.getAllNotDeletedCopy(IikoCard5Settings.class).stream().filter(cs -> Objects.equals(cs.getRelatedTypeForDiscount(), pt)).collect(Collectors.toList());
                        final IikoCard5Settings settings = Iterables.getOnlyElement(existingSettings, null);
                        if (settings == null) {
                            continue;
                        }
                    }
                    paymentType = pt;
                    break;
                }
            }

            if (paymentType == null) {
                throw new IikoBizRequestProcessException(String.format("Payment type with code %s was not found.", iikoBizPaymentTypeDto.getCode()));
            }
        } else {
            Guid paymentTypeId = Guid.fromUUID(iikoBizPaymentTypeDto.getId());
            // Lookup by id must succeed; unlike code lookup, it applies no settings check.
            paymentType = entityManager.get(PaymentType.class, paymentTypeId);
            if (paymentType == null) {
                throw new IikoBizRequestProcessException(String.format("Payment type with id %s was not found.", paymentTypeId));
            }
        }

        // Types not flagged as creatable externally are rejected with code 127 before any other
        // check.
        if (!paymentType.isCanBeCreatedExternallyFromBiz()) {
            String message = String.format("Payment item with payment type %s (id %s) can not be created externally.", paymentType.getName(), paymentType.getId());
            String description = String.format(getMessage(RestoServerErrors.PaymentTypeCanNotBeUsedAsExternal), paymentType.getName());
            throw new IikoBizRequestProcessException(message, "127", description);
        }

        // A CARD-group non-cash type bound to a payment system is rejected with code 127;
        // IikoCard51PaymentType is exempt here because it has its own branch below.
        if (paymentType.getPaymentGroup() == PaymentGroup.CARD
            && paymentType instanceof NonCashPaymentType
            && !(paymentType instanceof IikoCard51PaymentType)) {
            NonCashPaymentType nonCashPaymentType = (NonCashPaymentType) paymentType;
            if (nonCashPaymentType.getPaymentSystem() != null) {
                String message = String.format(
                    "Payment item with payment type %s (id %s) (payment system %s) can not be created externally.",
                    paymentType.getName(),
                    paymentType.getId(),
                    nonCashPaymentType.getPaymentSystemName());

                String description = String.format(
                    getMessage(RestoServerErrors.NonCashPaymentTypeCanNotBeUsedAsExternal),
                    paymentType.getName(),
                    nonCashPaymentType.getPaymentSystemName());

                throw new IikoBizRequestProcessException(message, "127", description);
            }
        }

        // INTERNAL types refuse externally processed items and EXTERNAL types require them; types
        // with other processing modes pass both checks.
        if (paymentType.getPaymentProcessingType() == PaymentProcessingType.INTERNAL && paymentItem.isProcessedExternally()) {
            throw new IikoBizRequestProcessException(
                String.format("Payment items with payment type %s (id %s) can not be processed or fiscalized "
                        + "externally (Payment type only for internal processing).",
                    paymentType.getName(),
                    paymentType.getId()));
        }

        if (paymentType.getPaymentProcessingType() == PaymentProcessingType.EXTERNAL && !paymentItem.isProcessedExternally()) {
            throw new IikoBizRequestProcessException(
                String.format("Payment items with payment type %s (id %s) must be processed externally "
                        + "(Payment type only for external processing).",
                    paymentType.getName(),
                    paymentType.getId()));
        }

        // External fiscalization implies external processing; for example fiscalized true and
        // processed false is rejected.
        if (paymentItem.isFiscalizedExternally() && !paymentItem.isProcessedExternally()) {
            throw new IikoBizRequestProcessException("Fiscalized externally payment items must be processed externally");
        }

        // Built before any unwrapping, so the DTO keeps the id and name of the type the request
        // chose even when a configurable type is replaced by its base below.
        final PaymentTypeDto paymentTypeDto = new PaymentTypeDto(paymentType.getId(), paymentType.getName());

        // Cheque and organization details are optional and converted only when present.
        final ChequeAdditionalInfoDto chequeAdditionalInfoDto = paymentItem.getChequeAdditionalInfo() != null ? convert(paymentItem.getChequeAdditionalInfo()) : null;
        final OrganizationDetailsInfoDto organizationDetailsInfoDto = paymentItem.getOrganizationDetailsInfo() != null ? convert(paymentItem.getOrganizationDetailsInfo()) : null;

        DeliveryPaymentItemDto paymentItemDto;
        // A configurable type is replaced by its base type, so the branch below is chosen by the
        // base type's kind.
        if (paymentType instanceof ConfigurablePaymentType) {
            paymentType = ((ConfigurablePaymentType) paymentType).getBasePaymentType();
        }

        // Cash cannot be processed or fiscalized externally; after these checks the fiscalized
        // flag passed on is always false.
        if (paymentType instanceof CashPaymentType) {
            if (paymentItem.isProcessedExternally()) {
                throw new IikoBizRequestProcessException("External cash payment can not be processed externally.");
            }
            if (paymentItem.isFiscalizedExternally()) {
                throw new IikoBizRequestProcessException("External cash payment can not be fiscalized externally.");
            }

            // The external cash item keeps the request's sum and additional data as given, with no
            // validation of either.
            paymentItemDto = new CashDeliveryPaymentItemDto(
                Guid.next(),
                paymentTypeDto,
                paymentItem.getSum(),
                false,
                false,
                true,
                false,
                paymentItem.isFiscalizedExternally(),
                paymentItem.getAdditionalData(),
                chequeAdditionalInfoDto,
                organizationDetailsInfoDto);
        } else if (paymentType instanceof NonCashPaymentType
                && ((NonCashPaymentType) paymentType).getPaymentSystem() != null
                && ((NonCashPaymentType) paymentType).getPaymentSystem().isIikoNet()) { // iikoNet payment
            // Checked before the generic card branch, so any non-cash type whose payment system
            // reports isIikoNet is routed here whatever its payment group.
            paymentItemDto = convertIikoNetPaymentItem(
                paymentItem,
                paymentTypeDto,
                false,
                true,
                chequeAdditionalInfoDto,
                organizationDetailsInfoDto);
        } else if (paymentType instanceof IikoCard51PaymentType) { // IikoCard51 payment
            // Reached by IikoCard51PaymentType, the only card type exempted from the
            // payment-system check above.
            paymentItemDto = convertIikoCard51PaymentItem(
                paymentItem,
                paymentTypeDto,
                false,
                true,
                chequeAdditionalInfoDto,
                organizationDetailsInfoDto);
        } else if (paymentType instanceof NonCashPaymentType && paymentType.getPaymentGroup() == PaymentGroup.CARD) {
            // Generic card payments pass the request's processed and fiscalized flags through
            // unchanged.
            paymentItemDto = new CardDeliveryPaymentItemDto(
                Guid.next(),
                paymentTypeDto,
                paymentItem.getSum(),
                false,
                false,
                true,
                paymentItem.isProcessedExternally(),
                paymentItem.isFiscalizedExternally(),
                null,
                paymentItem.getAdditionalData(),
                chequeAdditionalInfoDto,
                organizationDetailsInfoDto,
                null);
        } else if (paymentType instanceof ExternalApiPaymentType) {
            // Among ExternalApiPaymentType, only those tied to the iikoCard5 payment system from
            // DbSetupImpl are supported; any other is rejected as not supported.
            if (Objects.equals(((ExternalApiPaymentType) paymentType).getPaymentSystem(), DbSetupImpl.getIikoCard5PaymentSystem())) {
                paymentItemDto = convertIikoCard5PaymentItem(
                    paymentItem,
                    paymentTypeDto,
                    false,
                    true,
                    chequeAdditionalInfoDto,
                    organizationDetailsInfoDto);
            } else {
                throw new IikoBizRequestProcessException(String.format("Not supported payment type %s (code %s).", paymentType.getName(), paymentType.getCode()));
            }
        } else {
            // Any other payment kind is rejected, naming the type and its code.
            throw new IikoBizRequestProcessException(String.format("Not supported payment type %s (code %s).",
                paymentType.getName(),
                paymentType.getCode()));
        }

        return paymentItemDto;
    }

    @NotNull
    private ChequeAdditionalInfoDto convert(@NotNull final ChequeAdditionalInfo chequeAdditionalInfo) {
        // Copies the cheque fields one to one without validation.
        return new ChequeAdditionalInfoDto(
                chequeAdditionalInfo.isNeedReceipt(),
                chequeAdditionalInfo.getPhone(),
                chequeAdditionalInfo.getEmail(),
                chequeAdditionalInfo.getSettlementPlace(),
                chequeAdditionalInfo.getRetailAddress());
    }

    @NotNull
    private OrganizationDetailsInfoDto convert(@NotNull final OrganizationDetailsInfo organizationDetailsInfo) {
        // The customer id string is parsed with Guid.parseUUID; this id later drives counteragent
        // customer matching in convertCounteragentInfoToCustomersDto.
        return new OrganizationDetailsInfoDto(
                Guid.parseUUID(organizationDetailsInfo.getCustomerId()),
                organizationDetailsInfo.getName(),
                organizationDetailsInfo.getCode(),
                organizationDetailsInfo.getAccountingReasonCode(),
                organizationDetailsInfo.getAddress());
    }

    private static DeliveryPaymentItemDto convertIikoNetPaymentItem(
        @NotNull final DeliveryPaymentItem paymentItem,
        @NotNull final PaymentTypeDto paymentTypeDto,
        final boolean isPreliminary,
        final boolean isExternal,
        @Nullable ChequeAdditionalInfoDto chequeAdditionalInfo,
        @Nullable OrganizationDetailsInfoDto organizationDetailsInfo
    ) {
        // These payments may be neither processed nor fiscalized externally, so the fiscalized
        // flag passed to the DTO is always false.
        if (paymentItem.isProcessedExternally()) {
            throw new IikoBizRequestProcessException("IikoNet payment can not be processed externally");
        }
        if (paymentItem.isFiscalizedExternally()) {
            throw new IikoBizRequestProcessException("IikoNet payment can not be fiscalized externally");
        }


        // The additional data must be non-empty JSON that maps to IikoNetPaymentInfo; a new Gson
        // is created for every call and any parse failure becomes code 130.
        if (paymentItem.getAdditionalData() != null && !paymentItem.getAdditionalData().isEmpty()) {
            Gson gson = new GsonBuilder().create();
            final IikoNetPaymentInfo iikoNetPaymentInfo;
            try {
                iikoNetPaymentInfo = gson.fromJson(paymentItem.getAdditionalData(), IikoNetPaymentInfo.class);
            } catch (Exception e) {
                LOG.info(String.format("Additional data passed for iikoNet payment (%s) can not be parsed.", paymentItem.getAdditionalData()), e);
                throw new IikoBizRequestProcessException(
                    String.format("Additional data passed for iikoNet payment (%s) can not be parsed.",
                        paymentItem.getAdditionalData()),
                    "130",
                    getMessage(RestoServerErrors.IikoNetPaymentAdditionalDataCanNotBeParsed, BrandInfo.PLAZIUS));
            }

            // A missing or empty external id is rejected with code 131.
            if (Strings.isNullOrEmpty(iikoNetPaymentInfo.getExternalId())) {
                throw new IikoBizRequestProcessException("Additional data fields for IikoNet payment can not be empty.",
                    "131",
                    getMessage(RestoServerErrors.IikoNetPaymentExternalIdNotFound, BrandInfo.PLAZIUS));
            }

            // The discount may not exceed the payment sum, so getDiscountSum must be non-null: for
            // example a sum of 500 with a discount of 600 fails with code 132, while 500 and 500
            // is accepted.
            if (iikoNetPaymentInfo.getDiscountSum().compareTo(paymentItem.getSum()) > 0) {
                throw new IikoBizRequestProcessException(
                    String.format("Can not create iiko.net payment with sum (%s) less than discount (%s).",
                        paymentItem.getSum().toPlainString(),
                        iikoNetPaymentInfo.getDiscountSum().toPlainString()),
                    "132",
                    getMessage(RestoServerErrors.IikoNetPaymentSumLessThanMarketingDiscount, BrandInfo.PLAZIUS));
            }

            // The external id fills two constructor arguments, and the external id type comes from
            // the parsed JSON.
            final DeliveryPaymentItemDto result = new IikoNetDeliveryPaymentItemDto(
                Guid.next(), // generate guid for incoming dto
                paymentTypeDto,
                paymentItem.getSum(),
                isPreliminary,
                isExternal, false,
                paymentItem.isFiscalizedExternally(),
                iikoNetPaymentInfo.getExternalId(),
                iikoNetPaymentInfo.getExternalIdType(),
                iikoNetPaymentInfo.getExternalId(),
                iikoNetPaymentInfo.getDiscountSum(),
                null,
                chequeAdditionalInfo,
                organizationDetailsInfo);

            return result;
        } else {
            // Null or empty additional data is rejected without an error code.
            throw new IikoBizRequestProcessException("Additional data passed for iikoNet payment is empty.");
        }
    }

    private static DeliveryPaymentItemDto convertIikoCard5PaymentItem(
        @NotNull final DeliveryPaymentItem paymentItem,
        @NotNull final PaymentTypeDto paymentTypeDto,
        final boolean isPreliminary,
        final boolean isExternal,
        @Nullable ChequeAdditionalInfoDto chequeAdditionalInfo,
        @Nullable OrganizationDetailsInfoDto organizationDetailsInfo
    ) {
        //iikoCard5
        if (paymentItem.isProcessedExternally()) {
            throw new IikoBizRequestProcessException("IikoCard5 payment can not be processed externally");
        }
        if (paymentItem.isFiscalizedExternally()) {
            throw new IikoBizRequestProcessException("IikoCard5 payment can not be fiscalized externally");
        }

        // Same JSON rules as the IikoNet converter but parsed to IikoCard5PaymentInfo, with codes
        // 135 to 138.
        if (paymentItem.getAdditionalData() != null && !paymentItem.getAdditionalData().isEmpty()) {
            Gson gson = new GsonBuilder().create();
            final IikoCard5PaymentInfo iikoCard5PaymentInfo;
            try {
                iikoCard5PaymentInfo = gson.fromJson(paymentItem.getAdditionalData(), IikoCard5PaymentInfo.class);
            } catch (Exception e) {
                LOG.info(String.format("Additional data passed for iikoCard5 payment (%s) can not be parsed.", paymentItem.getAdditionalData()), e);
                throw new IikoBizRequestProcessException(
                    String.format("Additional data passed for iikoCard5 payment (%s) can not be parsed.", paymentItem.getAdditionalData()),
                    "135",
                    getMessage(RestoServerErrors.IikoCard5PaymentAdditionalDataCanNotBeParsed, BrandInfo.LOYALTY_APP));
            }

            if (Strings.isNullOrEmpty(iikoCard5PaymentInfo.getExternalId())) {
                throw new IikoBizRequestProcessException("Additional data fields for iikoCard5 payment can not be empty.",
                    "136",
                    getMessage(RestoServerErrors.IikoCard5PaymentExternalIdNotFound, BrandInfo.LOYALTY_APP));
            }

            // The discount may not exceed the payment sum; equal values are allowed.
            if (iikoCard5PaymentInfo.getDiscountSum().compareTo(paymentItem.getSum()) > 0) {
                throw new IikoBizRequestProcessException(
                    String.format("Can not create iikoCard5 payment with sum (%s) less than discount (%s).",
                        paymentItem.getSum().toPlainString(), iikoCard5PaymentInfo.getDiscountSum().toPlainString()),
                    "137",
                    getMessage(RestoServerErrors.IikoCard5PaymentSumLessThanMarketingDiscount, BrandInfo.LOYALTY_APP));
            }

            final ArrayList<IikoCard5WalletPayment> walletPayments = Lists.newArrayList();
            // Whatever the payment exceeds the discount by becomes one wallet payment with a
            // Guid.EMPTY wallet id: a sum of 500 with a discount of 200 yields a single 300 wallet
            // payment, while 500 and 500 yields none.
            if (paymentItem.getSum().compareTo(iikoCard5PaymentInfo.getDiscountSum()) > 0) {
                final BigDecimal bonusPaymentSum = paymentItem.getSum().subtract(iikoCard5PaymentInfo.getDiscountSum());
                walletPayments.add(new IikoCard5WalletPayment(Guid.EMPTY, bonusPaymentSum));
            }

            // The authorization data combines the external id and its type; the wallet payments
            // list becomes an array.
            final IikoCard5PaymentData paymentData = new IikoCard5PaymentData(
                new IikoCard5AuthorizationData(
                    iikoCard5PaymentInfo.getExternalId(),
                    iikoCard5PaymentInfo.getExternalIdType()),
                false,
                iikoCard5PaymentInfo.getDiscountSum(),
                walletPayments.toArray(new IikoCard5WalletPayment[walletPayments.size()]));

            // The payment data is marshalled to formatted XML with a new JAXBContext per call; a
            // JAXB failure is logged and reported as code 138.
            final StringWriter writer = new StringWriter();
            String customData;
            try {
                final JAXBContext jaxbContext = JAXBContext.newInstance(IikoCard5PaymentData.class);
                final Marshaller marshaller = jaxbContext.createMarshaller();
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
                marshaller.marshal(paymentData, writer);
                customData = writer.toString();
            } catch (JAXBException e) {
                LOG.info("Can not create iikoCard5 payment item custom data.", e);
                throw new IikoBizRequestProcessException("Can not create iikoCard5 payment item custom data.", "138",
                    getMessage(RestoServerErrors.IikoCard5PaymentCanNotCreateCustomData, BrandInfo.LOYALTY_APP));
            }

            // The same marshalled XML is passed as two constructor arguments, and the request's
            // raw additional data is not kept on this item.
            final DeliveryPaymentItemDto result = new ExternalApiDeliveryPaymentItemDto(
                Guid.next(), // generate guid for incoming dto
                paymentTypeDto,
                paymentItem.getSum(),
                false,
                isPreliminary,
                isExternal, false,
                paymentItem.isFiscalizedExternally(),
                customData,
                chequeAdditionalInfo,
                organizationDetailsInfo,
                customData);

            return result;
        } else {
            throw new IikoBizRequestProcessException("Additional data passed for iikoCard5 payment is empty.");
        }
    }

    private static DeliveryPaymentItemDto convertIikoCard51PaymentItem(
        @NotNull final DeliveryPaymentItem paymentItem,
        @NotNull final PaymentTypeDto paymentTypeDto,
        final boolean isPreliminary,
        final boolean isExternal,
        @Nullable ChequeAdditionalInfoDto chequeAdditionalInfo,
        @Nullable OrganizationDetailsInfoDto organizationDetailsInfo
    ) {
        if (paymentItem.isProcessedExternally()) {
            throw new IikoBizRequestProcessException("IikoCard51 payment can not be processed externally.");
        }

        if (paymentItem.isFiscalizedExternally()) {
            throw new IikoBizRequestProcessException("IikoCard51 payment can not be fiscalized externally");
        }

        // Parses the additional data to IikoCard51PaymentInfo; parse failures become code 160 and
        // an empty credential becomes code 161.
        if (paymentItem.getAdditionalData() != null && !paymentItem.getAdditionalData().isEmpty()) {
            //Десериализуем json в IikoCard51PaymentInfo
            final IikoCard51PaymentInfo iikoCard51PaymentInfo;
            Gson gson = new GsonBuilder().create();
            try {
                iikoCard51PaymentInfo = gson.fromJson(paymentItem.getAdditionalData(), IikoCard51PaymentInfo.class);
            } catch (Exception e) {
                LOG.info(String.format(
                    "Additional data passed for iikoCard51 payment (%s) can not be parsed.",
                    paymentItem.getAdditionalData()), e);
                throw new IikoBizRequestProcessException(
                    String.format(
                        "Additional data passed for iikoCard51 payment (%s) can not be parsed.",
                        paymentItem.getAdditionalData()),
                    "160",
                    getMessage(RestoServerErrors.IikoCard51PaymentAdditionalDataCanNotBeParsed, BrandInfo.LOYALTY_APP));
            }

            if (Strings.isNullOrEmpty(iikoCard51PaymentInfo.getCredential())) {
                throw new IikoBizRequestProcessException(
                    "Additional data fields for IikoCard51 payment can not be empty.",
                    "161",
                    getMessage(RestoServerErrors.IikoCard51PaymentCredentialNotFound, BrandInfo.LOYALTY_APP));
            }

            // Unlike the other converters, the raw additional data JSON is stored on the DTO next
            // to the parsed credential and search scope.
            final DeliveryPaymentItemDto result = new IikoCard51DeliveryPaymentItemDto(
                Guid.next(), // generate guid for incoming dto
                paymentTypeDto,
                paymentItem.getSum(),
                isPreliminary,
                isExternal,
                false,
                paymentItem.isFiscalizedExternally(),
                iikoCard51PaymentInfo.getCredential(),
                convertIikoCard51SearchScope(iikoCard51PaymentInfo.getSearchScope()),
                paymentItem.getAdditionalData(),
                chequeAdditionalInfo,
                organizationDetailsInfo);

            return result;
        } else {
            throw new IikoBizRequestProcessException("Additional data passed for iikoCard51 payment is empty.");
        }
    }

    @NotNull
    private static IikoCard51SearchScopeDto convertIikoCard51SearchScope(
        @NotNull final IikoCard51SearchScope searchScope) {
        // Maps each supported scope to its DTO constant one to one; any other constant falls to
        // default and fails with code 162.
        switch (searchScope) {
            case PHONE:
                return IikoCard51SearchScopeDto.PHONE;
            case CARD_NUMBER:
                return IikoCard51SearchScopeDto.CARD_NUMBER;
            case CARD_TRACK:
                return IikoCard51SearchScopeDto.CARD_TRACK;
            default:
                throw new IikoBizRequestProcessException(
                    String.format("Unsupported searchScope %s.", searchScope),
                    "162",
                    getMessage(RestoServerErrors.IikoCard51PaymentSearchScopeNotFound, BrandInfo.LOYALTY_APP));
        }
    }

    @NotNull
    private static BigDecimal calculateSum(@NotNull DeliveryOrderDto deliveryOrderDto) {
        // Adds each item's sum and each of its modifiers' sums: for example an item of 2 at 100
        // (sum 200) with a modifier of 2 at 10 (sum 20) gives 220. It is called by convert and
        // again inside convertDiscountInfo, both times before discounts apply.
        BigDecimal sum = new BigDecimal(0);
        for (final DeliveryOrderItemDto item : deliveryOrderDto.getDeliveryOrderItems()) {
            sum = sum.add(item.getSum());
            for (final DeliveryOrderItemModifierDto modifier : item.getModifiers()) {
                sum = sum.add(modifier.getSum());
            }
        }
        return sum;
    }

    @NotNull
    private DeliveryOrderItemDto convert(@NotNull OrderItem orderItem,
                                         @Nullable DeliveryTerminal terminal,
                                         @NotNull Date deliveryDate) {
        // The request item id is the product id, and ProductsHelper resolves the product from it.
        final Guid productId = Guid.fromUUID(orderItem.getId());
        Product orderItemProduct = ProductsHelper.getProduct(entityManager, productId);

        final DeliveryOrderItemDto orderItemDto = new DeliveryOrderItemDto();
        final ProductDto productDto = new ProductDto(productId, orderItemProduct.getName());
        orderItemDto.setProduct(productDto);
        orderItemDto.setAmount(orderItem.getAmount());

        // A freshly built DTO has no size, so this always runs, and the item's size is the
        // product's available default size or none.
        if (orderItemDto.getSize() == null) {
            final ProductSize size = ProductsHelper.getAvailableDefaultSize(orderItemProduct);
            if (size != null) {
                orderItemDto.setSize(new ProductSizeDto(size));
            }
        }

        // Modifiers are converted after the size is settled, since they are priced for the item's
        // size id; the item's amount and the product's available modifier bindings then go to
        // calculateModifiersSum together with the modifier list.
        if (orderItem.getModifiers() != null) {
            for (OrderItemModifier orderItemModifier : orderItem.getModifiers()) {
                orderItemDto.getModifiers().add(convert(orderItemModifier,
                        orderItemDto.getSize() != null ? orderItemDto.getSize().getId() : null,
                        terminal,
                        deliveryDate));
            }

            final Pair<List<SimpleChoiceBinding>, List<GroupChoiceBinding>> availableModifiers =
                ProductsHelper.getAvailableModifiers(orderItemProduct);

            ProductsHelper.calculateModifiersSum(availableModifiers, orderItemDto.getAmount(), orderItemDto.getModifiers());
        }
        // Each line gets a fresh id, distinct from the product id, so the same product can appear
        // on several lines.
        orderItemDto.setId(Guid.next());
        // The price depends on product, size, terminal and delivery date; the last flag is false
        // for items and true for modifiers.
        orderItemDto.setPrice(ProductsHelper.getProductPrice(
            productDto.getProductId(),
                orderItemDto.getSize() != null ? orderItemDto.getSize().getId() : null,
                terminal,
                null,
                deliveryDate,
                entityManager,
                false));
        // The item sum is amount times price through the money strategy; for example 2 at 150
        // gives 300.
        orderItemDto.setSum(MATH_MONEY_STRATEGY.multiply(orderItemDto.getAmount(), orderItemDto.getPrice()));
        orderItemDto.setStatus(DeliveryOrderItemStatusDto.ADDED);
        orderItemDto.setComment(orderItem.getComment());

        // Combo and combo group ids are set only when the item carries combo information.
        if (orderItem.getComboInformation() != null) {
            orderItemDto.setComboId(Guid.fromUUID(orderItem.getComboInformation().getComboId()));
            orderItemDto.setComboGroupId(Guid.fromUUID(orderItem.getComboInformation().getGroupId()));
        }

        return orderItemDto;
    }

    private String getProductGroupName(@NotNull Guid productGroupId) {
        // A missing group yields a localized placeholder that includes the group id instead of
        // failing.
        final ProductGroup productGroup = entityManager.get(ProductGroup.class, productGroupId);
        return productGroup != null ?
            productGroup.getName() :
            String.format(getMessage(RestoServerErrors.UnknownModifierGroupName), productGroupId.toString());
    }

    private boolean addressIsValid(@NotNull AddressDto addressDto) {
        // An address is invalid when it points at the empty placeholder street or its trimmed
        // house is "0"; street and house must be non-null.
        if (Objects.equals(addressDto.getStreet().getStreetId(), streetDao.getEmptyStreet().getId())) {
            return false;
        }
        if ("0".equals(addressDto.getHouse().trim())) {
            return false;
        }
        return true;
    }

    private static boolean isNullOrEmptyUUID(@Nullable UUID uuid) {
        // Both null and the all-zero Guid.EMPTY count as absent.
        return uuid == null || Guid.EMPTY.toUUID().equals(uuid);
    }

    @NotNull
    private DeliveryOrderItemModifierDto convert(@NotNull final OrderItemModifier orderItemModifier,
                                                 @Nullable Guid sizeId,
                                                 @Nullable DeliveryTerminal terminal,
                                                 @NotNull Date deliveryDate) {
        final Guid productId = Guid.fromUUID(orderItemModifier.getId());
        // The modifier is resolved as a product by its id, like an item.
        final Product modifier = ProductsHelper.getProduct(entityManager, productId);
        final DeliveryOrderItemModifierDto orderItemModifierDto = new DeliveryOrderItemModifierDto();
        orderItemModifierDto.setProduct(new ProductDto(productId, modifier.getName()));
        orderItemModifierDto.setId(Guid.next());
        orderItemModifierDto.setAmount(orderItemModifier.getAmount());
        // Modifiers are priced with the parent item's size id, the same terminal and delivery
        // date, and the modifier flag set to true.
        orderItemModifierDto.setPrice(ProductsHelper.getProductPrice(
            orderItemModifierDto.getProduct().getProductId(),
                sizeId,
                terminal,
                null,
                deliveryDate,
                entityManager,
                true));
        // Multiplies with plain BigDecimal.multiply, unlike items, which go through
        // MATH_MONEY_STRATEGY.
        orderItemModifierDto.setSum(orderItemModifierDto.getAmount().multiply(orderItemModifierDto.getPrice()));

        // The modifier group is set only for a non-empty group id, and its name is resolved
        // through getProductGroupName.
        if (!isNullOrEmptyUUID(orderItemModifier.getGroupId())) {
            final Guid productGroupId = Guid.fromUUID(orderItemModifier.getGroupId());
            orderItemModifierDto.setModifierGroup(new ProductGroupDto(
                    Guid.fromUUID(orderItemModifier.getGroupId()),
                    getProductGroupName(productGroupId)));
        }


        return orderItemModifierDto;
    }

    /**
     * @param sourceKey ключ клиента, отправившего запрос.
     */
    @NotNull
    private DeliveryAddressDto convert(
            @NotNull final Address address,
            @NotNull final DeliveryOrderDto deliveryOrderDto,
            @NotNull String sourceKey) {
        var deliveryAddressDto = new DeliveryAddressDto();

        final Guid streetId = address.getStreetId() == null ? null : Guid.fromUUID(address.getStreetId());
        // The street is searched by classifier id, street id, city and street name together.
        var street = streetSearcher.searchStreet(address.getStreetClassifierId(), streetId, address.getCity(),
                address.getStreet());
        if (street == null) {
            // A missing street is created only for source keys the service allows; otherwise, or
            // if creation returns null, the empty placeholder street is used.
            if (OrderRequestConverterService.shouldCreateStreetForSourceKey(entityManager, sourceKey)) {
                street = OrderRequestConverterService.createStreet(address, cityDao);
            }
            if (street == null) {
                street = streetDao.getEmptyStreet();
                // The problem text names the street, an id suffix and a city suffix, leaving out
                // whichever parts are absent, then trimmed.
                deliveryOrderDto.getProblem().appendProblem(String.format("%s %s %s %s",
                        getMessage(RestoServerErrors.ExternalOrderProcessingErrorCanNotFindStreet),
                        Strings.isNullOrEmpty(address.getStreet()) ? "" : address.getStreet(),
                        address.getStreetId() == null ? "" : getMessage(RestoServerErrors.ExternalOrderProcessingWithIdSuffix, address.getStreetId()),
                        Strings.isNullOrEmpty(address.getCity()) ? "" : getMessage(RestoServerErrors.ExternalOrderProcessingInCitySuffix, address.getCity())).trim());
            }
        }

        deliveryAddressDto.setLine1(address.getLine1());
        deliveryAddressDto.setLine2(address.getLine2());
        deliveryAddressDto.setStreet(StreetConverter.convert(street));
        deliveryAddressDto.setHouse(address.getHome());
        deliveryAddressDto.setBuilding(address.getHousing());
        // True whenever the placeholder street ended up on the address, whether it came from the
        // search or from the fallback.
        boolean streetNotFound = street.getId().equals(PredefinedGuids.EMPTY_STREET_ID.getId());
        boolean additionalFieldsConvertProblem = false;

        // Квартира.
        final String apartment = address.getApartment();
        final boolean isUseUaeAddressingSystem = LicenseService.isRegionalFeatureEnabled(RegionalFeatureId.UAE_ADDRESSING_SYSTEM);
        // Length is measured after trimming, but the original untrimmed value is what gets stored;
        // a null apartment measures as zero and is stored as null.
        if (trimToEmpty(apartment).length()
                <= (isUseUaeAddressingSystem ? ADDITIONAL_UAE_ADDRESS_FIELDS_LENGTH : ADDITIONAL_ADDRESS_FIELDS_LENGTH)) {
            deliveryAddressDto.setFlat(apartment);
        } else {
            additionalFieldsConvertProblem = true;
        }

        // Подъезд.
        final String entrance = address.getEntrance();
        // Entrance, floor and doorphone always use the general limit, even when the UAE addressing
        // feature is enabled.
        if (trimToEmpty(entrance).length() <= ADDITIONAL_ADDRESS_FIELDS_LENGTH) {
            deliveryAddressDto.setEntrance(entrance);
        } else {
            additionalFieldsConvertProblem = true;
        }

        // Этаж.
        final String floor = address.getFloor();
        if (trimToEmpty(floor).length() <= ADDITIONAL_ADDRESS_FIELDS_LENGTH) {
            deliveryAddressDto.setFloor(floor);
        } else {
            additionalFieldsConvertProblem = true;
        }

        // Домофон.
        final String doorphone = address.getDoorphone();
        if (trimToEmpty(doorphone).length() <= ADDITIONAL_ADDRESS_FIELDS_LENGTH) {
            deliveryAddressDto.setDoorphone(doorphone);
        } else {
            additionalFieldsConvertProblem = true;
        }

        // Полный адрес в примечание пишем только когда не удалось распарсить.
        final boolean flushRaw = streetNotFound || additionalFieldsConvertProblem;
        // Raw address text is written into additional info only when the street was not found or a
        // field was dropped, so no information from the request is lost.
        deliveryAddressDto.setAdditionalInfo(createAddressAdditionalInfo(address, flushRaw));

        // One generic problem message covers any number of dropped fields.
        if (additionalFieldsConvertProblem) {
            deliveryOrderDto.getProblem().appendProblem(
                    getMessage(RestoServerErrors.ExternalOrderProcessingErrorCanNotParseAdditionalAddressFields));
        }

        // The external cartography id and index are copied without checks.
        deliveryAddressDto.setExternalCartographyId(address.getExternalCartographyId());
        deliveryAddressDto.setIndex(address.getIndex());

        // A region id uses getStrict and reads the region's id and name with no null check, so an
        // unknown region is not handled here.
        if (address.getRegionId() != null) {
            final Region region = entityManager.getStrict(Region.class, Guid.fromUUID(address.getRegionId()));
            deliveryAddressDto.setRegionId(region.getId());
            deliveryAddressDto.setRegionName(region.getName());
        }

        return deliveryAddressDto;
    }

    @Nullable
    private static String createAddressAdditionalInfo(@NotNull final Address address, boolean flushRaw) {
        // The address comment comes first, on its own line; raw parts follow only when flushRaw is
        // set.
        final StringBuilder sb = new StringBuilder();

        if (!Strings.isNullOrEmpty(address.getComment())) {
            sb.append(address.getComment()).append('\n');
        }

        // City and street are trimmed while the other parts are appended as given; the house is
        // always appended, while the other parts are appended only when non-empty.
        if (flushRaw) {
            if (!Strings.isNullOrEmpty(address.getCity())) {
                sb.append(address.getCity().trim()).append(' ');
            }

            if (!Strings.isNullOrEmpty(address.getStreet())) {
                sb.append(address.getStreet().trim()).append(' ');
            }

            sb.append(address.getHome()).append(' ');

            if (!Strings.isNullOrEmpty(address.getHousing())) {
                sb.append(address.getHousing()).append(' ');
            }

            if (!Strings.isNullOrEmpty(address.getApartment())) {
                sb.append(address.getApartment()).append(' ');
            }

            if (!Strings.isNullOrEmpty(address.getEntrance())) {
                sb.append(address.getEntrance()).append(' ');
            }

            if (!Strings.isNullOrEmpty(address.getFloor())) {
                sb.append(address.getFloor()).append(' ');
            }

            if (!Strings.isNullOrEmpty(address.getDoorphone())) {
                sb.append(address.getDoorphone()).append(' ');
            }
        }

        // Null is returned only when nothing was appended and the comment is null; otherwise the
        // text is trimmed and cut to 500 characters.
        if (sb.length() == 0 && address.getComment() == null) {
            return null;
        }

        return Util.truncateString(sb.toString().trim(), 500);
    }

    // Ищет неудалённый маркетинговый источник, подходящий под переданную строку.
    @Nullable
    private MarketingSourceDto tryGetMarketingSource(@NotNull String attachedSource) {
        // All marketing sources are scanned in the order getAll returns them, and the first
        // non-deleted one matching the string wins.
        for (MarketingSource marketingSource : entityManager.getAll(MarketingSource.class)) {
            if (!marketingSource.isDeleted() && marketingSource.isMatchSource(attachedSource)) {
                return new MarketingSourceDto(marketingSource.getId(), marketingSource.getName());
            }
        }
        return null;
    }

    @Nullable
    private MarketingSourceDto convertMarketingSource(
        @Nullable String source,
        @Nullable String requestMarketingSource,
        @Nullable UUID requestMarketingSourceId) {
        // Явно переданный идентификатор источника имеет приоритет.
        if (requestMarketingSourceId != null) {
            final MarketingSource marketingSource = entityManager.get(MarketingSource.class,
                Guid.parseUUID(requestMarketingSourceId));
            if (marketingSource == null) {
                throw new IikoBizRequestProcessException(
                    String.format("Can not determine MarketingSource: marketingSource with id=%s was not found",
                        requestMarketingSourceId.toString()));
            }
            return new MarketingSourceDto(marketingSource);
        }

        // The request's source name is tried next, then the caller's source key; a non-matching
        // string falls through instead of failing, and null means no source was resolved.
        if (!Strings.isNullOrEmpty(requestMarketingSource)) {
            MarketingSourceDto result = tryGetMarketingSource(requestMarketingSource);
            if (result != null) {
                return result;
            }
        }

        if (!Strings.isNullOrEmpty(source)) {
            MarketingSourceDto result = tryGetMarketingSource(source);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    @Nullable
    private ConceptionDto convert(String conceptionCode) {
        // A null or empty code means no conception, not an error.
        if (conceptionCode == null || conceptionCode.isEmpty()) {
            return null;
        }

        // Exact, case-sensitive code match over all conceptions; with several matches the first
        // one is used.
        Iterable<Conception> conceptions = Iterables.filter(
            entityManager.getAll(Conception.class),
            compose(equalTo(conceptionCode), Conception.FUNCTION_CODE));
        if (Iterables.isEmpty(conceptions)) {
            throw new IikoBizRequestProcessException(
                String.format("Conception %s not found", conceptionCode),
                "113",
                String.format(getMessage(RestoServerErrors.ConceptionNotFound), conceptionCode));
        }
        Conception conception = conceptions.iterator().next();
        return new ConceptionDto(conception.getId(), conception.getName());
    }

    private static AddressDto convertDeliveryAddressDtoToAddressDto(DeliveryAddressDto deliveryAddressDto,
                                                                    boolean isMain) {
        // Copies every delivery address field into a customer address DTO, using the index getter
        // that never returns null.
        return new AddressDto(isMain,
                deliveryAddressDto.getLine1(),
                deliveryAddressDto.getLine2(),
                deliveryAddressDto.getHouse(),
                deliveryAddressDto.getBuilding(),
                deliveryAddressDto.getFlat(),
                deliveryAddressDto.getEntrance(),
                deliveryAddressDto.getFloor(),
                deliveryAddressDto.getDoorphone(),
                deliveryAddressDto.getAdditionalInfo(),
                deliveryAddressDto.getStreet(),
                deliveryAddressDto.getRegionName(),
                deliveryAddressDto.getRegionId(),
                deliveryAddressDto.getExternalCartographyId(),
                deliveryAddressDto.getIndexNotNull());
    }

    @NotNull
    private static List<DeliveryDiscountDto> createDeliveryDiscountDtoDataIfNeeded(
        @NotNull Order order,
        @NotNull DeliveryOrderDto deliveryOrderDto,
        @NotNull DeliveryDiscountDao deliveryDiscountDao,
        @NotNull EntityManager entityManager) {

        // The result holds at most one discount, built from the order's card type id or card slip.
        List<DeliveryDiscountDto> result = Lists.newArrayList();

        // The discount is attempted only when a card type id or a non-empty card slip is given;
        // with neither the list stays empty.
        if (order.getDiscountCardTypeId() != null || !StringUtils.isEmpty(order.getDiscountCardSlip())) {
            DeliveryDiscountDto singleDiscount = convertDiscountInfo(
                new DiscountInfo(
                    order.getDiscountCardTypeId(),
                    order.getDiscountCardSlip(),
                    order.getDiscountOrIncreaseSum()),
                deliveryOrderDto,
                entityManager,
                deliveryDiscountDao);

            if(singleDiscount != null) {
                result.add(singleDiscount);
            }
        }

        return result;
    }

    @Nullable
    private static DeliveryDiscountDto convertDiscountInfo(
        @NotNull DiscountInfo discountInfo,
        DeliveryOrderDto deliveryOrderDto,
        EntityManager entityManager,
        @NotNull DeliveryDiscountDao deliveryDiscountDao) {

        // Repeats the caller's check so this method returns null when given neither a type id nor
        // a slip.
        if (discountInfo.getDiscountCardTypeId() == null && StringUtils.isEmpty(discountInfo.getDiscountCardSlip())) {
            return null;
        }

        DiscountCardType discountCardType = null;
        DeliveryDiscountDto deliveryDiscountDto = null;
        // The pre-discount item total is what the discount calculation receives.
        BigDecimal orderSum = calculateSum(deliveryOrderDto);

        // A card type id takes precedence over a slip; when both are given the slip is ignored.
        if (discountInfo.getDiscountCardTypeId() != null) {
            discountCardType = deliveryDiscountDao
                .getDiscountCardType(Guid.fromUUID(discountInfo.getDiscountCardTypeId()));

            // An unknown card type id is a hard failure with code 133, whereas an unprocessable
            // type only logs and yields no discount.
            if (discountCardType == null) {
                throw new IikoBizRequestProcessException(
                    String.format("DiscountCardType with id %s not found for delivery with id %s",
                        discountInfo.getDiscountCardTypeId(),
                        deliveryOrderDto.getDeliveryId()),
                    "133",
                    String.format(getMessage(RestoServerErrors.DiscountCardTypeNotFoundById),
                        deliveryOrderDto.getDeliveryId(),
                        discountInfo.getDiscountCardTypeId()));
            }

            if (!OrderRequestConverterService.canProcessDiscountCardType(discountCardType)) {
                LOG.info(String.format("JMS: discountCardType with id %s for delivery with id %s can't be processed",
                    discountInfo.getDiscountCardTypeId(), deliveryOrderDto.getDeliveryId()));
                return null;
            }

            // The discount amount comes from DiscountsHelper, given the card type, the items, the
            // requested discount or increase sum, and the order total.
            final BigDecimal discount = DiscountsHelper.calculateDiscountSumInternal(
                entityManager,
                discountCardType,
                deliveryOrderDto.getDeliveryOrderItems(),
                discountInfo.getDiscountOrIncreaseSum(),
                orderSum);

            deliveryDiscountDto = new DeliveryDiscountDto(
                Guid.next(),
                new DiscountCardTypeDto(
                    discountCardType.getId(),
                    discountCardType.getName()),
                null,
                null,
                discount);

        } else if (!StringUtils.isEmpty(discountInfo.getDiscountCardSlip())) {
            // Every failure on the slip path only logs and returns null, so an unknown or unusable
            // card never blocks the order.
            DiscountCard discountCard = deliveryDiscountDao.getDiscountCard(discountInfo.getDiscountCardSlip());

            if (discountCard == null) {
                LOG.info(String.format("JMS: discount can't be calculated for delivery with id: %s. DiscountCardSlip: %s is unknown.",
                    deliveryOrderDto.getDeliveryId(),
                    discountInfo.getDiscountCardSlip()));
                return null;
            }

            discountCardType = discountCard.getDiscountType();

            if (discountCardType == null) {
                LOG.info(String.format("JMS: discount can't be calculated for delivery with id: %s. discountCardType is null for discountCard with id %s.",
                    deliveryOrderDto.getDeliveryId(), discountCard.getId()));
                return null;
            }

            if (!OrderRequestConverterService.canProcessDiscountCardType(discountCardType)) {
                LOG.info(String.format("JMS: discountCardType with id %s for delivery with id %s can't be processed",
                    discountCardType.getId(), deliveryOrderDto.getDeliveryId()));
                return null;
            }

            // The slip path also requires a card-type discount that allows applying by card
            // number.
            if (!discountCardType.isCard() || !discountCardType.getCanApplyByCardNumber()) {
                LOG.info(String.format(
                    "JMS: discount can't be calculated for delivery with id: %s. " +
                        " Discount apply by card slip is not allowed for discount card with id: %s. ",
                    deliveryOrderDto.getDeliveryId(), discountCard.getId()));
                return null;
            }

            final BigDecimal discount = DiscountsHelper.calculateDiscountSumInternal(
                entityManager,
                discountCardType,
                deliveryOrderDto.getDeliveryOrderItems(),
                discountInfo.getDiscountOrIncreaseSum(),
                orderSum);

            // Slip-based discounts also record the card's slip and card id, which the type-id path
            // leaves null.
            deliveryDiscountDto = new DeliveryDiscountDto(
                Guid.next(),
                new DiscountCardTypeDto(
                    discountCardType.getId(),
                    discountCardType.getName()),
                discountCard.getCard().getSlip(),
                discountCard.getId(),
                discount);
        }

        // Either branch has returned or assigned the DTO by this point, since the early return
        // rules out having neither input.
        LOG.info(String.format(
            "JMS: discount was calculated for delivery with id: %s, discountCardTypeId: %s, discountCardSlip: %s. DiscountSum = %s.",
            deliveryOrderDto.getDeliveryId(),
            discountInfo.getDiscountCardTypeId(),
            discountInfo.getDiscountCardSlip(),
            guardNulls(deliveryDiscountDto.getDiscountOrIncreaseSum())));

        return deliveryDiscountDto;
    }

    @NotNull
    public DeliveryTerminal getDeliveryTerminalById(@NotNull UUID deliveryTerminalId) {
        // Uses the try variant and turns a missing terminal into a request error with code 118
        // instead of returning null.
        final DeliveryTerminal deliveryTerminal =
            deliveryTerminalDao.tryGetDeliveryTerminalById(Guid.parseUUID(deliveryTerminalId));
        if (deliveryTerminal == null) {
            throw new IikoBizRequestProcessException(String.format("Cannot find delivery terminal with id [%s].",
                deliveryTerminalId),
                "118",
                getMessage(RestoServerErrors.CanNotFindDeliveryTerminalById, deliveryTerminalId));
        }
        return deliveryTerminal;
    }
}
