/*
 * Imports customers with their delivery addresses from rows laid out in DeliveryFormat columns.
 * For each row, preprocess checks the three address groups. getOrCreateEntity then checks the
 * phones, finds a matching customer or creates one, and resets the per-row address map. Lookups
 * through getCustomerAddressByIndex fill that map, and postProcess attaches any address the
 * customer does not already have, so getOrCreateEntity must run before either of them for a row.
 * importData wraps the whole run in one revision-updating session and saves every imported
 * customer. Streets are cached lazily by upper-cased street and city name and created on demand.
 */
package resto.transfer.csv.delivery;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.customer.CustomerDto;
import resto.customer.CustomerPhoneDto;
import resto.customer.CustomerSearcher;
import resto.customer.CustomerSearcherType;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.front.address.Address;
import resto.front.address.City;
import resto.front.address.Street;
import resto.front.address.dao.CityDao;
import resto.front.address.dao.StreetDao;
import resto.front.customer.Customer;
import resto.front.customer.dao.CustomerDao;
import resto.front.customer.service.CustomerService;
import resto.licensing.LicenseService;
import resto.licensing.RegionalFeatureId;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.transfer.csv.AbstractImporter;
import resto.transfer.csv.DataSource;
import resto.transfer.csv.Field;
import resto.utils.Exceptions;
import resto.utils.LocalRevisionHelper;
import resto.utils.Pair;
import resto.utils.PhoneUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Импорт адресов доставки, результатом импорта является таблица customers
 */
public class DeliveryImporter extends AbstractImporter<Customer, Guid, DeliveryImporter> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final StreetDao streetDao;
    private final CustomerDao customerDao;
    private final CityDao cityDao;
    private final CityImporterHelper cityImporterHelper;
    private final CustomerSearcher customerSearcher;

    // кэш улиц
    private Map<Pair<String/*streetName*/, String/*cityName*/>, Street> streets;
    /**
     * Кэш для адресов при импорте клиента
     */
    private Map<Integer, Address> customerAddresses;

    /**
     * Takes every collaborator from RestoServiceLocator and passes it to the full constructor.
     */
    public DeliveryImporter() {
        this(
                RestoServiceLocator.get(EntityManager.class),
                RestoServiceLocator.get(CustomerDao.class),
                RestoServiceLocator.get(StreetDao.class),
                RestoServiceLocator.get(CityDao.class),
                RestoServiceLocator.get(CityImporterHelper.class),
                RestoServiceLocator.get(CustomerSearcher.class)
        );
    }

    public DeliveryImporter(EntityManager entityManager,
                            CustomerDao customerDao,
                            StreetDao streetDao,
                            CityDao cityDao,
                            CityImporterHelper cityImporterHelper,
                            CustomerSearcher customerSearcher) {
        // Registers Customer as the entity type, every DeliveryFormat constant as the column set,
        // the localized titles and the "delivery" identifier with the base importer.
        super(Customer.class,
                Lists.newArrayList(DeliveryFormat.values()),
                null,
                LocalizationUtil.getMessage(RestoServerResources.ReferenceCustomers),
                LocalizationUtil.getMessage(RestoServerResources.LoadCustomerTableDelivery),
                "delivery",
                entityManager
        );
        this.streetDao = streetDao;
        this.customerDao = customerDao;
        this.cityDao = cityDao;
        this.cityImporterHelper = cityImporterHelper;
        this.customerSearcher = customerSearcher;
    }

    @Override
    protected Guid getKey(Map<Field, String> properties) {
        // Every call returns a fresh Guid, so keys never match stored customers; existing
        // customers are matched by the phone and name search in getOrCreateEntity instead.
        return Guid.next();
    }

    @Override
    protected Customer createNewEntity(Guid key, Map<Field, String> properties) {
        final Customer customer = new Customer(key, null, "");
        // A new customer gets its revision part set at creation time.
        LocalRevisionHelper.updateRevisionPart(customer);
        return customer;
    }

    @Override
    @NotNull
    protected Iterable<Customer> getExistingEntities() {
        // No entities are handed to the base importer for key matching; matching is done by
        // customerSearcher.
        return Collections.emptySet();
    }

    @Override
    protected DeliveryImporter getAssistant() {
        return this;
    }

    @Override
    public boolean isTransactional() {
        // Reports itself as non-transactional because importData opens its own session around the
        // whole import.
        return false;
    }

    @Override
    @NotNull
    public Collection<Customer> importData(final DataSource source, final Map<String, Object> options) {
        // The base import and the save of every returned customer run inside one
        // execAndUpdateRevision call. Any Throwable, checked or not, leaves the lambda through
        // RestoException.rethrow.
        return HibernateSession.execAndUpdateRevision(() -> {
            try {
                Collection<Customer> importedDataSet = DeliveryImporter.super.importData(source, options);
                for (Customer customer : importedDataSet) {
                    CustomerService.saveCustomer(customer);
                }
                return importedDataSet;
            } catch (Throwable e) {
                throw RestoException.rethrow(e);
            }
        });
    }

    @Override
    protected Map<Field, String> preprocess(
            final Map<Field, String> properties) {
        // Address checks run before the base preprocessing, so a row with an incomplete address
        // group fails before any of its values are processed.
        validateAllAddresses(properties);
        return super.preprocess(properties);
    }

    private static void validateAllAddresses(final Map<Field, String> properties) throws RestoException {
        final StringBuilder checkResult = new StringBuilder();

        // Messages from groups 1 to 3 are concatenated, so a single RestoException reports every
        // faulty group of the row at once.
        for (int i = 1; i <= 3; i++) {
            checkResult.append(checkAddress(properties, i));
        }

        if (!checkResult.toString().isEmpty()) {
            throw new RestoException(checkResult.toString());
        }
    }

    private static String checkAddress(final Map<Field, String> properties,
                                       final int i) {
        String result = "";

        // Constant names are built from the group number, so valueOf needs ADDR_i_STREET,
        // ADDR_i_HOUSE, ADDR_i_APPARTM, ADDR_i_BUILDING and ADDR_i_COMMENT to exist in
        // DeliveryFormat for i from 1 to 3.
        final DeliveryFormat streetName = DeliveryFormat.valueOf("ADDR_" + i + "_STREET");
        final DeliveryFormat houseNumber = DeliveryFormat.valueOf("ADDR_" + i + "_HOUSE");

        final List<DeliveryFormat> addressProperies =
                Lists.newArrayList(
                        DeliveryFormat.valueOf("ADDR_" + i + "_APPARTM"),      // номер квартиры
                        DeliveryFormat.valueOf("ADDR_" + i + "_BUILDING"),
                        DeliveryFormat.valueOf("ADDR_" + i + "_COMMENT"),

                        streetName,
                        houseNumber
                );

        final Map<Field, String> address = Maps.newHashMap();
        for (DeliveryFormat property : addressProperies) {
            String propertyValue = properties.get(property);
            // Missing and whitespace-only values are skipped, so they never count as a filled
            // field. The length check sees the untrimmed value; only the stored copy is trimmed.
            if (!properties.containsKey(property) || !StringUtils.hasText(propertyValue)) {
                continue;
            }

            checkSpecificAddressSystemValueLength(propertyValue, property);

            address.put(property, propertyValue.trim());
        }

        // For example, if group 2 has only ADDR_2_COMMENT filled, both the missing-street and the
        // missing-house messages are appended, each formatted with 2.
        if (!address.isEmpty()) {
            // если указано хоть одно непустое поле в адресе, то обязательны улица и дом
            if (!StringUtils.hasText(address.get(streetName))) {
                result += String.format(LocalizationUtil.getMessage(RestoServerErrors.CanNotMissStreetName),
                        i);
            }
            if (!StringUtils.hasText(address.get(houseNumber))) {
                result += String.format(LocalizationUtil.getMessage(RestoServerErrors.CanNotMissHouse), i);
            }
        }
        return result;
    }

    private static void checkSpecificAddressSystemValueLength(@NotNull String value, @NotNull DeliveryFormat property) {
        // Длина дома и квартиры ограничена; при системе адресации ОАЭ допустимы более длинные значения
        if (!(property == DeliveryFormat.ADDR_1_HOUSE
                || property == DeliveryFormat.ADDR_1_APPARTM
                || property == DeliveryFormat.ADDR_2_HOUSE
                || property == DeliveryFormat.ADDR_2_APPARTM
                || property == DeliveryFormat.ADDR_3_HOUSE
                || property == DeliveryFormat.ADDR_3_APPARTM)) {
            return;
        }

        // The license check runs only for house and apartment fields, because every other property
        // returns early.
        boolean isUseUaeAddressingSystem =
                LicenseService.isRegionalFeatureEnabled(RegionalFeatureId.UAE_ADDRESSING_SYSTEM);

        boolean isHouseProperty = property == DeliveryFormat.ADDR_1_HOUSE
                || property == DeliveryFormat.ADDR_2_HOUSE || property == DeliveryFormat.ADDR_3_HOUSE;

        // With the UAE feature enabled, the limit is 500 for a house and 100 for an apartment;
        // without it, the limit is 10 for both. For example, an 11-character house number throws
        // when the feature is off.
        Integer maxLength = isUseUaeAddressingSystem ?
                isHouseProperty ? 500 : 100 : 10;

        if (value.length() > maxLength) {
            throw Exceptions.illegalArgument(LocalizationUtil.getMessage(RestoServerErrors.TooLong),
                    value, property.getName(), maxLength);

        }
    }

    /**
     * ищет улицу-город, при необходимости создает их
     *
     * @param streetValue - название улицы
     * @param cityValue   - название города, если пусто - город по умолчанию
     * @return улица
     */
    @NotNull
    public Street getStreet(@NotNull String streetValue, @Nullable String cityValue) {
        // The street map is loaded from the DAO on the first call and reused for the rest of this
        // importer's life.
        if (streets == null) {
            streets = loadStreets();
        }

        if (!StringUtils.hasText(cityValue)) {
            // A blank city is replaced by the default city's name, so the cache key and any street
            // created here carry that name.
            cityValue = cityDao.getDefaultCity().getName();
        }

        // Both parts of the key are upper-cased, matching how loadStreets builds its keys.
        Street street = streets.get(
                Pair.create(
                        streetValue.toUpperCase(),
                        cityValue.toUpperCase()
                )
        );

        if (street == null) {
            // The new street is cached right away, so later rows naming the same street and city
            // reuse it.
            street = createStreet(streetValue, cityValue);
            streets.put(
                    Pair.create(streetValue.toUpperCase(), cityValue.toUpperCase()),
                    street
            );
        }

        return street;
    }

    private Street createStreet(final String streetName, final String cityName) {
        // Resolving the city goes through the helper and may create and persist a new city before
        // the street is saved.
        City city = cityImporterHelper.getCity(cityName);

        Street street = new Street(streetName, city);
        streetDao.saveOrUpdateStreet(street);
        return street;
    }

    private Map<Pair<String/*streetName*/, String/*cityName*/>, Street> loadStreets() {
        Collection<Street> allStreets = streetDao.getAllStreets(0);

        Map<Pair<String/*streetName*/, String/*cityName*/>, Street> result = Maps.newHashMap();
        for (Street street : allStreets) {
            // Streets without a city are stored with a null city part. getStreet always passes a
            // non-null city name, so it never matches them.
            String cityName = street.getCity() != null ? street.getCity().getName().toUpperCase() : null;

            Pair<String, String> key = Pair.create(street.getName().toUpperCase(),
                    cityName);
            result.put(key, street);
        }
        return result;
    }

    @Override
    public boolean isClearSupported() {
        return true;
    }

    @Override
    public void clearExisting() {
        // Clearing is a soft delete: each customer is flagged deleted and saved through
        // CustomerService, and no rows are removed.
        HibernateSession.exec(() -> {
            Collection<Customer> allCustomers = customerDao.getAllCustomers(0);
            for (Customer c : allCustomers) {
                c.setDeleted(true);
                CustomerService.saveCustomer(c);
            }
            LOG.info(String.format("All %d customers marked as deleted", allCustomers.size()));
            return;
        });
    }

    @Override
    @Nullable
    protected Customer getOrCreateEntity(Map<Field, String> properties) {
        List<String> phones = DeliveryFormat.splitStringWithPhones(properties.get(DeliveryFormat.PHONE));

        // Invalid numbers are collected in masked form, so the message never shows a full phone
        // number.
        List<String> invalidPhones = phones.stream()
                .filter(phone -> !PhoneUtils.isValid(phone))
                .map(PhoneUtils::maskPhone)
                .collect(Collectors.toList());
        if (phones.isEmpty() || !invalidPhones.isEmpty()) {
            message(LocalizationUtil.getMessage(
                    RestoServerResources.Import_customer_phone_invalid,
                    customerToStringFromFieldValues(properties),
                    invalidPhones));
            // Returning null skips the whole row after reporting it, naming the customer and
            // listing the masked invalid phones.
            return null;
        }

        // The first phone becomes the primary number and the remaining ones are added as
        // additional phones. The search uses all of them together with name and surname.
        CustomerDto customerDto = CustomerDto.createCustomerDto(properties.get(DeliveryFormat.NAME),
                properties.get(DeliveryFormat.SURNAME),
                phones.get(0));
        for (int i = 1; i < phones.size(); i++) {
            CustomerPhoneDto customerPhoneDto = new CustomerPhoneDto(phones.get(i));
            customerDto.getAdditionalPhones().add(customerPhoneDto);
        }

        Customer result = customerSearcher.searchCustomer(customerDto, CustomerSearcherType.CSV_IMPORT);

        // если не найден - создаем нового клиента
        if (result == null) {
            // When the search finds no match, a new customer is created with a fresh Guid key.
            result = createNewEntity(getKey(properties), properties);
            LocalRevisionHelper.updateRevisionPart(result);
        }

        // A fresh map for every row keeps addresses from one customer out of the next.
        // getCustomerAddressByIndex and postProcess depend on this map being set here first.
        customerAddresses = new HashMap<Integer, Address>(); //кэш адресов для импортируемого клиента

        return result;
    }

    /**
     * Используется для связи адреса из первой-второй-третьей группы с текущим клиентом
     */
    public Address getCustomerAddressByIndex(Customer customer, int index) {
        // An empty Address is created the first time an index is requested, so repeated calls for
        // the same index within a row fill and return the same object.
        Address address = customerAddresses.get(index);
        if (address == null) {
            address = new Address();
            customerAddresses.put(index, address);
        }
        return address;
    }

    @Override
    protected void postProcess(@NotNull Customer customer) {
        // прицепляем к клиенту адреса, прочитанные при импорте (если они чем-то отличаются от тех,
        // что повисли уже до импорта)
        for (int i = 0; i < 3; i++) {
            // Only indices 0 to 2 are examined, and indices that were never requested are skipped.
            if (customerAddresses.get(i) == null) {
                continue;
            }
            // An imported address is attached only if Address.equals matches none of the
            // customer's current addresses, so importing the same data twice does not duplicate
            // addresses.
            boolean differs = true;
            for (final Address af : customer.getAddresses()) {
                if (customerAddresses.get(i).equals(af)) {
                    differs = false;
                    break;
                }
            }

            if (differs) {
                customer.getAddresses().add(customerAddresses.get(i));
            }
        }
    }

    /**
     * Строка для сообщений: фамилия, имя и маскированный первый телефон
     */
    @NotNull
    private static String customerToStringFromFieldValues(@NotNull Map<Field, String> properties) {
        // Produces a string such as "Surname Name " followed by the localized phone label with the
        // first phone masked. Blank parts are left out, and each name part keeps a trailing space.
        String surname = properties.get(DeliveryFormat.SURNAME);
        String name = properties.get(DeliveryFormat.NAME);
        List<String> phoneList = DeliveryFormat.splitStringWithPhones(properties.get(DeliveryFormat.PHONE));
        String phones = phoneList.isEmpty() ? null : phoneList.get(0);
        final StringBuilder result = new StringBuilder();
        if (StringUtils.hasText(surname)) {
            result.append(String.format("%s ", surname));
        }
        if (StringUtils.hasText(name)) {
            result.append(String.format("%s ", name));
        }
        if (StringUtils.hasText(phones)) {
            result.append(String.format(LocalizationUtil.getMessage(RestoServerResources.PhoneNumber),
                    PhoneUtils.maskPhone(phones)));
        }
        return result.toString();
    }

}
