/*
 * Converts customers in both directions between the stored Customer entity and the CustomerDto
 * exchanged with delivery terminals. The static createCustomerDto copies an entity outward,
 * including its phones, emails, addresses and nested info objects. Both createOrUpdateCustomer
 * overloads look the customer up by the DTO's id, create a new entity when none is found, apply
 * the DTO through updateCustomer and then save it with CustomerService. The terminal overload
 * first runs fixCustomerDto so that fields the terminal's protocol cannot handle keep their stored
 * values. Addresses are merged into the existing list by matching building, house, flat and
 * street, never replaced or removed.
 */
package resto.frontDelivery.converters;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.customer.CustomerOrganizationDetailsFullAddressDto;
import resto.customer.CustomerOrganizationDetailsInfoDto;
import resto.customer.CustomerPublicOrganizationDetailsInfoDto;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.delivery.terminal.DeliveryPluginProtocol;
import resto.delivery.terminal.DeliveryTerminal;
import resto.front.address.Address;
import resto.front.address.Street;
import resto.front.address.dao.StreetDao;
import resto.front.card.DiscountCardType;
import resto.front.customer.BlackListInfo;
import resto.front.customer.Customer;
import resto.front.customer.CustomerEmail;
import resto.front.customer.CustomerIikoNetInfo;
import resto.front.customer.CustomerOrganizationDetailsFullAddress;
import resto.front.customer.CustomerOrganizationDetailsInfo;
import resto.front.customer.CustomerPhone;
import resto.front.customer.CustomerPublicOrganizationDetailsInfo;
import resto.front.customer.PersonalDataStatus;
import resto.front.customer.dao.CustomerDao;
import resto.front.customer.service.CustomerService;
import resto.front.marketing.MarketingSource;
import resto.front.reserve.Region;
import resto.frontDelivery.dto.customer.AddressDto;
import resto.frontDelivery.dto.customer.BlackListInfoDto;
import resto.frontDelivery.dto.customer.CustomerDto;
import resto.frontDelivery.dto.customer.CustomerEmailDto;
import resto.frontDelivery.dto.customer.CustomerIikoNetInfoDto;
import resto.frontDelivery.dto.customer.CustomerPhoneDto;
import resto.frontDelivery.dto.customer.DiscountCardTypeDto;
import resto.frontDelivery.dto.marketing.MarketingSourceDto;
import resto.frontDelivery.dto.street.StreetDto;
import resto.frontDelivery.dto.user.UserDto;
import resto.utils.collect.CollectionsUtil;

public class CustomerConverter {

    /**
     * Used only to find an existing customer by the DTO's customer id in both
     * createOrUpdateCustomer overloads.
     */
    @NotNull
    private final CustomerDao customerDao;
    /**
     * Resolves street ids when a new address is built, and supplies the empty street that counts
     * as "no street" when comparing addresses.
     */
    @NotNull
    private final StreetDao streetDao;
    /**
     * Loads referenced discount card types, marketing sources and regions by id through getStrict.
     */
    @NotNull
    private final EntityManager entityManager;

    public CustomerConverter(@NotNull CustomerDao customerDao, @NotNull StreetDao streetDao,
                             @NotNull EntityManager entityManager) {
        this.customerDao = customerDao;
        this.streetDao = streetDao;
        this.entityManager = entityManager;
    }

    /**
     * Static, so it needs none of the DAOs. Optional nested objects are treated in two ways:
     * iikoBiz and blacklist info are set to null explicitly when absent, while discount card type,
     * marketing source and counteragent data are simply not set, leaving whatever the CustomerDto
     * constructor put there.
     */
    public @NotNull
    static CustomerDto createCustomerDto(@NotNull Customer customer) {
        CustomerDto customerDto = new CustomerDto(customer.getId(), customer.getName());
        customerDto.setDeleted(customer.isDeleted());
        customerDto.setCustomerCardNumber(customer.getCardNumber());
        customerDto.setCustomerComment(customer.getComment());
        customerDto.setDateCreated(customer.getDateCreated());
        customerDto.setCustomerNick(customer.getNick());
        customerDto.setCustomerSurname(customer.getSurname());
        customerDto.setBirthdate(customer.getBirthdate());
        customerDto.setReceivesNotifications(customer.isReceivesAnyNotifications());
        customerDto.setReceivesOrderStatusNotifications(customer.isReceivesOrderStatusNotifications());
        customerDto.setReceivesLoyaltySystemNotifications(customer.isReceivesLoyaltySystemNotifications());
        customerDto.setReceivesPromotionalNotifications(customer.isReceivesPromotionalNotifications());
        customerDto.setConsentDateFrom(customer.getConsentDateFrom());
        customerDto.setConsentDateTo(customer.getConsentDateTo());
        customerDto.setProcessingDateFrom(customer.getProcessingDateFrom());
        customerDto.setProcessingDateTo(customer.getProcessingDateTo());
        customerDto.setLastOrderDate(customer.getLastOrderDate());
        customerDto.setGender(customer.getGender());

        @Nullable CustomerIikoNetInfo iikoBizInfo = customer.getIikoBizInfo();
        // An info object without an id is sent the same way as no info at all, as null.
        if (iikoBizInfo != null && iikoBizInfo.getIikoNetId() != null) {
            customerDto.setIikoBizInfo(new CustomerIikoNetInfoDto(iikoBizInfo.getIikoNetId()));
        } else {
            customerDto.setIikoBizInfo(null);
        }

        @Nullable BlackListInfo blackListInfo = customer.getBlackListInfo();
        if (blackListInfo != null) {
            customerDto.setBlackListInfo(new BlackListInfoDto(blackListInfo.isInBlackList(), blackListInfo.getBlackListReason()));
        } else {
            customerDto.setBlackListInfo(null);
        }

        // Phones, emails and addresses are appended to the lists the DTO already holds, so those
        // getters must return modifiable lists.
        for (CustomerPhone phone : customer.getPhones()) {
            CustomerPhoneDto phoneDto = new CustomerPhoneDto(phone.getPhoneNumber(), phone.getComment(),
                    phone.isMain());
            customerDto.getPhones().add(phoneDto);
        }
        for (CustomerEmail email : customer.getEmails()) {
            CustomerEmailDto emailDto = new CustomerEmailDto(email.getEmail(), email.getComment(),
                    email.isMain());
            customerDto.getEmails().add(emailDto);
        }

        for (Address address : customer.getAddresses()) {
            @Nullable StreetDto streetDto = StreetConverter.convert(address.getStreet());
            // Region name and id come from the same Region, so they are either both filled or both
            // null.
            @Nullable String regionName = address.getRegion() != null ? address.getRegion().getName() : null;
            @Nullable Guid regionId = address.getRegion() != null ? address.getRegion().getId() : null;
            AddressDto addressDto = new AddressDto(address.isMainAddress(), address.getLine1(), address.getLine2(),
                    address.getHouse(), address.getBuilding(), address.getFlat(), address.getEntrance(), address.getFloor(),
                    address.getDoorphone(), address.getAdditionalInfo(), streetDto, regionName, regionId,
                    address.getExternalCartographyId(), address.getIndex());
            customerDto.getAddresses().add(addressDto);
        }
        if (customer.getDiscountCardType() != null) {
            DiscountCardType discountCardType = customer.getDiscountCardType();
            DiscountCardTypeDto discountCardTypeDto = new DiscountCardTypeDto(discountCardType.getId(), discountCardType.getName());
            customerDto.setDiscountCardType(discountCardTypeDto);
        }
        if (customer.getMarketingSource() != null) {
            customerDto.setMarketingSource(new MarketingSourceDto(customer.getMarketingSource().getId(), customer.getMarketingSource().getName()));
        }
        if (customer.getLinkedCounteragent() != null) {
            customerDto.setLinkedCounteragent(new UserDto(customer.getLinkedCounteragent()));
        }
        if (customer.getCounteragentInfo() != null) {
            customerDto.setCounteragentInfo(new CustomerOrganizationDetailsInfoDto(customer.getCounteragentInfo()));
        }
        return customerDto;
    }

    /**
     * Mutates the incoming DTO in place before it is applied, so the later update writes stored
     * values back unchanged. It acts only when both a terminal and a stored customer exist, which
     * means a brand-new customer always takes the DTO as sent. For the marketing source, the
     * stored value replaces the DTO's only when the stored one is non-null; if nothing is stored,
     * the DTO value passes through.
     */
    private static void fixCustomerDto(@NotNull CustomerDto customerDto, @Nullable Customer existingCustomer,
                                       @Nullable DeliveryTerminal deliveryTerminal) {
        // Не даём сохранить/изменить значения маркетингового источника,
        // если протокол терминала доставки не поддерживает MARKETING_SOURCE
        if (deliveryTerminal != null && existingCustomer != null) {
            MarketingSource marketingSource = existingCustomer.getMarketingSource();
            if (!deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.MARKETING_SOURCE)
                    && marketingSource != null) {
                customerDto.setMarketingSource(new MarketingSourceDto(marketingSource.getId(), marketingSource.getName()));
            }

            // Не даём сохранить/изменить флаги отображения/хранения/обработки ПД,
            // если протокол терминала доставки не поддерживает PDP_NEW_CONSENTS
            if (!deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.PDP_NEW_CONSENTS)) {
                // When all three stored per-type flags are equal, any per-type flag missing from
                // the DTO is filled from the general flag. Example: stored all true, DTO general
                // false with per-type flags null, so all three become false. If the general flag
                // is also null they stay null and updateCustomer later turns them into false.
                if (existingCustomer.isReceivesNotificationsAllSame()) {
                    // Если все 3 флага показа ПД в RMS одинаковы, то и показ ПД в Delivery все три будет одинаково
                    // Нас интересуют только те флаги, которые не пришли в Delivery
                    if (customerDto.isReceivesOrderStatusNotifications() == null) {
                        customerDto.setReceivesOrderStatusNotifications(customerDto.isReceivesNotifications());
                    }
                    if (customerDto.isReceivesLoyaltySystemNotifications() == null) {
                        customerDto.setReceivesLoyaltySystemNotifications(customerDto.isReceivesNotifications());
                    }
                    if (customerDto.isReceivesPromotionalNotifications() == null) {
                        customerDto.setReceivesPromotionalNotifications(customerDto.isReceivesNotifications());
                    }
                } else {
                    // Возвращаем значения этих флагов БЕЗ ИЗМЕНЕНИЙ
                    customerDto.setReceivesOrderStatusNotifications(existingCustomer.isReceivesOrderStatusNotifications());
                    customerDto.setReceivesLoyaltySystemNotifications(existingCustomer.isReceivesLoyaltySystemNotifications());
                    customerDto.setReceivesPromotionalNotifications(existingCustomer.isReceivesPromotionalNotifications());
                }

                // For such terminals the consent and processing dates always revert to the stored
                // ones, whatever the DTO carries.
                customerDto.setConsentDateFrom(existingCustomer.getConsentDateFrom());
                customerDto.setConsentDateTo(existingCustomer.getConsentDateTo());
                customerDto.setProcessingDateFrom(existingCustomer.getProcessingDateFrom());
                customerDto.setProcessingDateTo(existingCustomer.getProcessingDateTo());
            }
        }
    }

    /**
     * The lookup must come before fixCustomerDto because the correction compares against the
     * stored entity; for a new customer it finds null and changes nothing. Name and consent passed
     * to the constructor are set again by updateCustomer.
     */
    public Customer createOrUpdateCustomer(@NotNull CustomerDto customerDto, @NotNull DeliveryTerminal deliveryTerminal) {
        @Nullable Customer customer = customerDao.getCustomerByIdNullable(customerDto.getCustomerId());
        // Исправляем customerDto, если протокол плагина не поддерживает некоторые изменения
        fixCustomerDto(customerDto, customer, deliveryTerminal);
        if (customer == null) {
            customer = new Customer(customerDto.getCustomerId(), customerDto.getPersonalDataConsent(), customerDto.getCustomerName());
        }
        updateCustomer(customer, customerDto);
        CustomerService.saveCustomer(customer);
        return customer;
    }

    /**
     * No protocol correction here. The default marketing source is applied only to a new customer
     * whose DTO names none; for an existing customer a null DTO source goes through and
     * updateCustomer clears the stored one.
     */
    public Customer createOrUpdateCustomer(@NotNull CustomerDto customerDto, @Nullable MarketingSourceDto defaultMarketingSource) {
        Customer customer = customerDao.getCustomerByIdNullable(customerDto.getCustomerId());
        if (customer == null) {
            customer = new Customer(customerDto.getCustomerId(), customerDto.getPersonalDataConsent(), customerDto.getCustomerName());
            if (customerDto.getMarketingSource() == null) {
                customerDto.setMarketingSource(defaultMarketingSource);
            }
        }
        updateCustomer(customer, customerDto);
        CustomerService.saveCustomer(customer);
        return customer;
    }

    /**
     * Returns the same instance it was given. Addresses are merged and never removed, while emails
     * and phones are replaced wholesale by new lists built from the DTO. Discount card type and
     * marketing source are cleared when the DTO has none, but birthdate, gender, last order date,
     * iikoBiz, blacklist and counteragent info are overwritten only by non-null values, so a null
     * in the DTO cannot clear them.
     */
    private Customer updateCustomer(@NotNull Customer customer, @NotNull CustomerDto customerDto) {
        for (AddressDto addressDto : customerDto.getAddresses()) {
            mergeAddress(customer, addressDto);
        }
        customer.setDeleted(customerDto.isDeleted());
        customer.setCardNumber(customerDto.getCustomerCardNumber());
        customer.setComment(customerDto.getCustomerComment());
        if (customerDto.getDiscountCardType() != null) {
            // getStrict loads the entity by id. A DTO with a card type but an unknown id is not
            // silently cleared, unlike a DTO with no card type.
            customer.setDiscountCardType(entityManager.getStrict(DiscountCardType.class, customerDto.getDiscountCardType().getId()));
        } else {
            customer.setDiscountCardType(null);
        }
        List<CustomerEmail> customerEmails = Lists.newArrayList();
        for (CustomerEmailDto emailDto : customerDto.getEmails()) {
            customerEmails.add(new CustomerEmail(emailDto.getEmail(), emailDto.getComment(), emailDto.isMain()));
        }
        customer.setEmails(customerEmails);
        customer.setName(customerDto.getCustomerName());
        customer.setNick(customerDto.getCustomerNick());
        customer.setDateCreated(customerDto.getDateCreated());
        // Name and consent are set unconditionally, so a null in the DTO overwrites the stored
        // value.
        customer.setPersonalDataConsent(customerDto.getPersonalDataConsent());

        // The first non-null value wins: the per-type flag, then the general flag, then false.
        // Example: per-type null and general true gives true; both null gives false.
        customer.setReceivesOrderStatusNotifications(CollectionsUtil.firstNotNullStrict(
                customerDto.isReceivesOrderStatusNotifications(),
                customerDto.isReceivesNotifications(),
                false
        ));
        customer.setReceivesLoyaltySystemNotifications(CollectionsUtil.firstNotNullStrict(
                customerDto.isReceivesLoyaltySystemNotifications(),
                customerDto.isReceivesNotifications(),
                false
        ));
        customer.setReceivesPromotionalNotifications(CollectionsUtil.firstNotNullStrict(
                customerDto.isReceivesPromotionalNotifications(),
                customerDto.isReceivesNotifications(),
                false
        ));
        // A missing status falls back to PROVIDED rather than keeping the stored status.
        if(customerDto.getPersonalDataStatus()!= null) {
            customer.setPersonalDataStatus(customerDto.getPersonalDataStatus());
        } else {
            customer.setPersonalDataStatus(PersonalDataStatus.PROVIDED);
        }

        // Null leaves the stored birthdate as it is; the same holds for gender and last order date
        // below.
        if (customerDto.getBirthdate() != null) {
            customer.setBirthdate(customerDto.getBirthdate());
        }
        if (customerDto.getGender() != null) {
            customer.setGender(customerDto.getGender());
        }
        if(customerDto.getLastOrderDate() != null) {
            customer.setLastOrderDate(customerDto.getLastOrderDate());
        }
        List<CustomerPhone> phones = Lists.newArrayList();
        for (CustomerPhoneDto customerPhoneDto : customerDto.getPhones()) {
            phones.add(new CustomerPhone(customerPhoneDto.getPhoneNumber(), customerPhoneDto.getComment(), customerPhoneDto.isMain()));
        }
        customer.setPhones(phones);

        customer.setSurname(customerDto.getCustomerSurname());

        @Nullable CustomerIikoNetInfoDto iikoBizInfoDto = customerDto.getIikoBizInfo();
        // A non-null DTO replaces the stored info with a new object holding only the DTO's id,
        // even when that id is null.
        if (iikoBizInfoDto != null) {
            customer.setIikoBizInfo(new CustomerIikoNetInfo(iikoBizInfoDto.getIikoNetId()));
        }

        @Nullable BlackListInfoDto blackListInfoDto = customerDto.getBlackListInfo();
        if (blackListInfoDto != null) {
            customer.setBlackListInfo(new BlackListInfo(blackListInfoDto.isInBlackList(), blackListInfoDto.getBlackListReason()));
        }

        @Nullable CustomerOrganizationDetailsInfoDto counteragentInfoDto = customerDto.getCounteragentInfo();
        // The counteragent details are rebuilt as a new object each time; the nested full address
        // and public authority info become null when the DTO lacks them.
        if (counteragentInfoDto != null) {
            @Nullable CustomerOrganizationDetailsFullAddress fullAddress = null;
            @Nullable CustomerOrganizationDetailsFullAddressDto fullAddressDto = counteragentInfoDto.getFullAddress();
            if (fullAddressDto != null) {
                fullAddress = new CustomerOrganizationDetailsFullAddress(
                        fullAddressDto.getPostCode(),
                        fullAddressDto.getCountry(),
                        fullAddressDto.getRegion(),
                        fullAddressDto.getCity(),
                        fullAddressDto.getStreet(),
                        fullAddressDto.getHouse()
                );
            }

            @Nullable CustomerPublicOrganizationDetailsInfo publicAuthorityInfo = null;
            @Nullable CustomerPublicOrganizationDetailsInfoDto publicAuthorityInfoDto = counteragentInfoDto.getPublicAuthorityInfo();
            if (publicAuthorityInfoDto != null) {
                publicAuthorityInfo = new CustomerPublicOrganizationDetailsInfo(
                        publicAuthorityInfoDto.getProjectCode(),
                        publicAuthorityInfoDto.getTenderCode()
                );
            }

            customer.setCounteragentInfo(new CustomerOrganizationDetailsInfo(
                    counteragentInfoDto.getName(),
                    counteragentInfoDto.getCode(),
                    counteragentInfoDto.getAccountingReasonCode(),
                    counteragentInfoDto.getRecipientCode(),
                    counteragentInfoDto.getFinanciallyResponsiblePerson(),
                    counteragentInfoDto.getAddress(),
                    fullAddress,
                    publicAuthorityInfo
            ));
        }

        @Nullable MarketingSourceDto marketingSourceDto = customerDto.getMarketingSource();
        // Unlike the fields above, a null marketing source clears the stored one.
        if (marketingSourceDto != null) {
            customer.setMarketingSource(entityManager.getStrict(MarketingSource.class, marketingSourceDto.getId()));
        } else {
            customer.setMarketingSource(null);
        }

        return customer;
    }

    /**
     * Matched addresses keep their house, building, flat, street and region, since those identify
     * the address. Only a new address gets them set from the DTO. After that, the optional details
     * are overwritten only by non-null DTO values, for both new and matched addresses. Line1,
     * line2, the main flag and the external cartography id from the DTO are not copied here.
     */
    private void mergeAddress(Customer customer, AddressDto address) {
        Address existingAddress = getCustomerAddress(customer, address);
        if (existingAddress == null) {
            existingAddress = new Address();
            existingAddress.setHouse(address.getHouse());
            existingAddress.setBuilding(address.getBuilding());
            existingAddress.setFlat(address.getFlat());
            if (address.getStreet() != null) {
                // The DTO carries only the street id; the street entity is loaded through
                // streetDao.
                existingAddress.setStreet(streetDao.getStreetById(address.getStreet().getStreetId()));
            }
            if (address.getRegionId() != null) {
                existingAddress.setRegion(entityManager.getStrict(Region.class, address.getRegionId()));
            }
            // The address goes into the customer's live list, so a later DTO address in the same
            // update can match it. Two identical DTO addresses therefore yield a single Address.
            customer.getAddresses().add(existingAddress);
        }
        if (address.getAdditionalInfo()!=null) {
            existingAddress.setAdditionalInfo(address.getAdditionalInfo());
        }
        if (address.getEntrance()!=null) {
            existingAddress.setEntrance(address.getEntrance());
        }
        if (address.getFloor()!=null) {
            existingAddress.setFloor(address.getFloor());
        }
        if (address.getDoorphone()!=null) {
            existingAddress.setDoorphone(address.getDoorphone());
        }
        if (address.getIndex()!=null) {
            existingAddress.setIndex(address.getIndex());
        }
    }

    /**
     * Returns the first stored address, in list order, whose building, house and flat match
     * ignoring case and whose street matches. Null equals null under StringUtils.equalsIgnoreCase,
     * so "12A" matches "12a" and two missing flats match. Region and the other details play no
     * part in matching.
     */
    @Nullable
    private Address getCustomerAddress(Customer customer, AddressDto checkedAddress) {
        for (Address address : customer.getAddresses()) {
            if (StringUtils.equalsIgnoreCase(address.getBuilding(), checkedAddress.getBuilding())
                    && StringUtils.equalsIgnoreCase(address.getHouse(), checkedAddress.getHouse())
                    && StringUtils.equalsIgnoreCase(address.getFlat(), checkedAddress.getFlat())
                    && streetsAreSame(checkedAddress.getStreet(), address.getStreet())) {
                return address;
            }
        }
        return null;
    }

    /**
     * A DTO without a street matches an entity with no street or with the DAO's empty street;
     * otherwise the street ids must be equal. A DTO that has a street never matches an entity
     * whose street is null.
     */
    private boolean streetsAreSame(StreetDto streetDto, Street street) {
        if (streetDto == null && (street == null || Objects.equals(street.getId(), streetDao.getEmptyStreet().getId()))) {
            return true;
        } else if (street != null && streetDto != null && street.getId().equals(streetDto.getStreetId())) {
            return true;
        }
        return false;
    }
}
