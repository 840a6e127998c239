/*
 * Maps each column of a customer delivery CSV import onto a Customer, one enum constant per
 * column. Each constant holds the column's label, whether the column is required, an optional
 * length limit and whether the cell may hold several pipe-separated values. For each cell the
 * import calls updateObject, which skips blank cells, checks length and then hands off to the
 * constant's own updateCustomer. Address columns fill one of three addresses that the
 * DeliveryImporter returns by index, and some columns read a sibling column from the same row map
 * instead of acting on their own value. Phone and email cells are merged into the customer's
 * existing lists.
 */
package resto.transfer.csv.delivery;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

import resto.front.address.Address;
import resto.front.customer.BlackListInfo;
import resto.front.customer.Customer;
import resto.front.customer.CustomerEmail;
import resto.front.customer.CustomerPhone;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.transfer.csv.Field;
import resto.transfer.csv.FieldImporter;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.PhoneUtils;

/**
 * Implements FieldImporter with Customer as the target and DeliveryImporter as the helper passed
 * into every call; every constant except CREATED uses the four-argument constructor.
 */
enum DeliveryFormat implements FieldImporter<Customer, DeliveryImporter> {
    SURNAME("Фамилия", false, 60, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            customer.setSurname(value);
        }
    },
    NAME("Имя (и отчество)", true, 60, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            customer.setName(value);
        }
    },
    COMMENT("Комментарий", false, 500, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            customer.setComment(value);
        }
    },
    /**
     * Built with the two-argument constructor, so there is no length limit and no splitting; the
     * text is handed unchanged to DateUtils.parseXsDate.
     */
    CREATED("Дата создания (YYYY-MM-DD)", false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            if (StringUtils.hasText(value)) {
                customer.setDateCreated(DateUtils.parseXsDate(value));
            }
        }
    },
    /**
     * One of the two required columns; the 40-character limit applies to each pipe-separated
     * number on its own, and it is checked on the raw piece before extra characters are stripped,
     * so "123|456" is checked as two values of three characters.
     */
    PHONE("Телефон (или несколько телефонов, разделённые символом \"|\")", true, 40, true) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            // getCustomerPhones appends to the list it is given and returns that same list, which
            // is then passed to setPhones.
            List<CustomerPhone> phones = getCustomerPhones(customer.getPhones(), value);
            customer.setPhones(phones);
        }
    },

    /**
     * Has no effect of its own; its value is only read by ADDR_1_STREET from rowFields to resolve
     * the street.
     */
    ADDR_1_CITY("Город адреса 1", false, 60, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) { }
    },
    ADDR_1_STREET("Улица адреса 1", false, 60, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            // Index 0 selects the first address; all ADDR_1 columns use the same index so that
            // their values land on one Address.
            Address address = importer.getCustomerAddressByIndex(customer, 0);
            // The city is read from the row map rather than from an earlier call, so the column
            // order in the file does not matter; Map.get yields null when the row has no city
            // entry.
            String cityValue = rowFields.get(ADDR_1_CITY);
            address.setStreet(importer.getStreet(value, cityValue));
        }
    },
    /**
     * A null maxLength means updateObject does no length check for this column.
     */
    ADDR_1_HOUSE("Дом адреса 1", false, null, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            Address address = importer.getCustomerAddressByIndex(customer, 0);
            address.setHouse(value);
        }
    },
    ADDR_1_BUILDING("Корпус адреса 1", false, 10, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            Address address = importer.getCustomerAddressByIndex(customer, 0);
            address.setBuilding(value);
        }
    },
    ADDR_1_APPARTM("Квартира адреса 1", false, null, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            Address address = importer.getCustomerAddressByIndex(customer, 0);
            address.setFlat(value);
        }
    },
    ADDR_1_ENTRANCE("Подъезд адреса 1", false, 10, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            Address address = importer.getCustomerAddressByIndex(customer, 0);
            address.setEntrance(value);
        }
    },
    ADDR_1_FLOOR("Этаж адреса 1", false, 10, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            Address address = importer.getCustomerAddressByIndex(customer, 0);
            address.setFloor(value);
        }
    },
    ADDR_1_DOORPHONE("Домофон адреса 1", false, 10, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            Address address = importer.getCustomerAddressByIndex(customer, 0);
            address.setDoorphone(value);
        }
    },
    ADDR_1_COMMENT("Комментарий адреса 1", false, 500, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            Address address = importer.getCustomerAddressByIndex(customer, 0);
            address.setAdditionalInfo(value);
        }
    },
    ADDR_1_INDEX("Инлекс адреса 1", false, 60, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            Address address = importer.getCustomerAddressByIndex(customer, 0);
            address.setIndex(value);
        }
    },

    /**
     * Plays the same role as ADDR_1_CITY for the second address and is read only by ADDR_2_STREET.
     */
    ADDR_2_CITY("Город адреса 2", false, 60, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) { }
    },
    ADDR_2_STREET("Улица адреса 2", false, 60, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            // Index 1 selects the second address, shared by every ADDR_2 column.
            Address address = importer.getCustomerAddressByIndex(customer, 1);
            String cityValue = rowFields.get(ADDR_2_CITY);
            address.setStreet(importer.getStreet(value, cityValue));
        }
    },
    ADDR_2_HOUSE("Дом адреса 2", false, null, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            Address address = importer.getCustomerAddressByIndex(customer, 1);
            address.setHouse(value);
        }
    },
    ADDR_2_BUILDING("Корпус адреса 2", false, 10, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            Address address = importer.getCustomerAddressByIndex(customer, 1);
            address.setBuilding(value);
        }
    },
    ADDR_2_APPARTM("Квартира адреса 2", false, null, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            Address address = importer.getCustomerAddressByIndex(customer, 1);
            address.setFlat(value);
        }
    },
    ADDR_2_ENTRANCE("Подъезд адреса 2", false, 10, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            Address address = importer.getCustomerAddressByIndex(customer, 1);
            address.setEntrance(value);
        }
    },
    ADDR_2_FLOOR("Этаж адреса 2", false, 10, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            Address address = importer.getCustomerAddressByIndex(customer, 1);
            address.setFloor(value);
        }
    },
    ADDR_2_DOORPHONE("Домофон адреса 2", false, 10, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            Address address = importer.getCustomerAddressByIndex(customer, 1);
            address.setDoorphone(value);
        }
    },
    ADDR_2_COMMENT("Комментарий адреса 2", false, 500, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            Address address = importer.getCustomerAddressByIndex(customer, 1);
            address.setAdditionalInfo(value);
        }
    },
    ADDR_2_INDEX("Инлекс адреса 2", false, 60, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            Address address = importer.getCustomerAddressByIndex(customer, 1);
            address.setIndex(value);
        }
    },

    /**
     * Plays the same role as ADDR_1_CITY for the third address and is read only by ADDR_3_STREET.
     */
    ADDR_3_CITY("Город адреса 3", false, 60, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) { }
    },
    ADDR_3_STREET("Улица адреса 3", false, 60, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            // Index 2 selects the third address, shared by every ADDR_3 column.
            Address address = importer.getCustomerAddressByIndex(customer, 2);
            String cityValue = rowFields.get(ADDR_3_CITY);
            address.setStreet(importer.getStreet(value, cityValue));
        }
    },
    ADDR_3_HOUSE("Дом адреса 3", false, null, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            Address address = importer.getCustomerAddressByIndex(customer, 2);
            address.setHouse(value);
        }
    },
    ADDR_3_BUILDING("Корпус адреса 3", false, 10, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            Address address = importer.getCustomerAddressByIndex(customer, 2);
            address.setBuilding(value);
        }
    },
    ADDR_3_APPARTM("Квартира адреса 3", false, null, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            Address address = importer.getCustomerAddressByIndex(customer, 2);
            address.setFlat(value);
        }
    },
    ADDR_3_ENTRANCE("Подъезд адреса 3", false, 10, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            Address address = importer.getCustomerAddressByIndex(customer, 2);
            address.setEntrance(value);
        }
    },
    ADDR_3_FLOOR("Этаж адреса 3", false, 10, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            Address address = importer.getCustomerAddressByIndex(customer, 2);
            address.setFloor(value);
        }
    },
    ADDR_3_DOORPHONE("Домофон адреса 3", false, 10, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            Address address = importer.getCustomerAddressByIndex(customer, 2);
            address.setDoorphone(value);
        }
    },
    ADDR_3_COMMENT("Комментарий адреса 3", false, 500, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            Address address = importer.getCustomerAddressByIndex(customer, 2);
            address.setAdditionalInfo(value);
        }
    },
    ADDR_3_INDEX("Инлекс адреса 3", false, 60, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            Address address = importer.getCustomerAddressByIndex(customer, 2);
            address.setIndex(value);
        }
    },

    /**
     * As with PHONE, each pipe-separated address is checked against the 60-character limit
     * separately; unlike phones, the addresses are kept as written apart from trimming.
     */
    EMAIL("Адрес электронной почты (или несколько адресов, разделённые символом \"|\")", false, 60, true) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            List<CustomerEmail> emails = getCustomerEmails(customer.getEmails(), value);
            customer.setEmails(emails);
        }
    },
    CARD("Номер карты", false, 60, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            customer.setCardNumber(value);
        }
    },
    /**
     * The nine-character limit counts the raw text, sign and decimal point included, so
     * "-12345.67" is exactly at the limit.
     */
    BALANCE("Начальный баланс", false, 9, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            if (StringUtils.hasText(value)) {
                customer.setInitialBalance(DecimalUtils.newBigDecimal(value));
            }
        }
    },
    BLACK_LIST("В черном списке (1 - в ЧС, 0 - не в ЧС)", false, 1, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
            // Only the exact text "1" sets the flag; "0", " 1" or any other text leaves the
            // existing black-list info untouched, so this column can add a black-list entry but
            // never clear one.
            if (StringUtils.hasText(value) && value.equals("1")) {
                // The reason comes from the sibling column in the same row and is null when that
                // column is absent.
                String reason = rowFields.get(BLACK_LIST_REASON);
                customer.setBlackListInfo(new BlackListInfo(true, reason));
            }
        }
    },
    /**
     * Has no effect of its own; its value is only read by BLACK_LIST when the flag is "1".
     */
    BLACK_LIST_REASON("Причина нахождения в ЧС (импортируется только вместе с флагом нахождения в ЧС)", false, 500, false) {
        @Override
        public void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) { }
    };

    /**
     * Human-readable column label given to the constructor.
     */
    private final String description;
    private final boolean required;
    /**
     * Null means no length check; otherwise it is the character limit applied by checkValueLength.
     */
    private final Integer maxLength;
    /**
     * When true, the length limit is applied to each pipe-separated piece instead of the whole
     * cell.
     */
    private final boolean multipleValues;

    /**
     * String.split takes a regular expression, and a bare "|" is an empty alternation that would
     * split between every character, so the pipe is escaped.
     */
    private static final String DELIMITER = "\\|";

    /**
     * Returns the address at the given position, first padding the customer's addresses with new
     * empty Address objects until that position exists.
     */
    public static Address getCustomerAddress(Customer customer, int index) {
        // The padding works on a new ArrayList, and the customer sees the longer list only through
        // setAddresses.
        List<Address> addresses = Lists.newArrayList(customer.getAddresses());
        if (index >= addresses.size()) {
            // For a customer with one address and index 2, the loop adds two empty addresses, the
            // list grows to three, and the third is returned.
            for (int j = addresses.size(); j <= index; j++) {
                addresses.add(new Address());
            }
            customer.setAddresses(addresses);
        }
        // When no padding was needed, the element comes from the copy, which holds the same
        // references as the list returned by getAddresses.
        return addresses.get(index);
    }

    /**
     * Merges the pipe-separated addresses in emailsString into existingEmails and returns that
     * same list, now longer.
     */
    private static List<CustomerEmail> getCustomerEmails(List<CustomerEmail> existingEmails, String emailsString) {
        List<CustomerEmail> newEmails = Lists.newArrayList();

        emailsLOOP:
        for (String phoneNumber : splitString(emailsString)) {
            for (CustomerEmail existingEmail : existingEmails) {
                // Matching ignores case, so "A@X" is treated as already present when "a@x" is
                // stored; comparison is only against the list as it was before this cell, so a
                // value repeated within one cell is added twice.
                if (phoneNumber.equalsIgnoreCase(existingEmail.getEmail())) {
                    continue emailsLOOP;    // Адрес уже есть среди существующих, поэтому пропускаем
                }
            }
            CustomerEmail newEmail = new CustomerEmail(phoneNumber);
            newEmails.add(newEmail);
        }

        // Если их не было и добавились, то помечаем последний как главный
        if (existingEmails.isEmpty() && !newEmails.isEmpty()) {
            newEmails.get(newEmails.size() - 1).setMain(true);
        }

        // The existing list is changed in place, so the caller's list and the return value are the
        // same object.
        existingEmails.addAll(newEmails);

        return existingEmails;
    }

    /**
     * Works like getCustomerEmails, except that numbers are normalized before comparison and
     * existingPhones must not be null.
     */
    private static List<CustomerPhone> getCustomerPhones(@NotNull List<CustomerPhone> existingPhones, String phonesString) {
        List<CustomerPhone> newPhones = Lists.newArrayList();

        phonesLOOP:
        for (String phoneNumber : splitStringWithPhones(phonesString)) {
            for (CustomerPhone existingPhone : existingPhones) {
                if (phoneNumber.equalsIgnoreCase(existingPhone.getPhoneNumber())) {
                    continue phonesLOOP;    // Номер уже есть среди существующих, поэтому пропускаем
                }
            }
            CustomerPhone newPhone = new CustomerPhone(phoneNumber);
            newPhones.add(newPhone);
        }

        // Если их не было и добавились, то помечаем последний как главный
        if (existingPhones.isEmpty() && !newPhones.isEmpty()) {
            newPhones.get(newPhones.size() - 1).setMain(true);
        }

        existingPhones.addAll(newPhones);

        return existingPhones;
    }

    @NotNull
    public static List<String> splitStringWithPhones(@NotNull String phones) {
        return splitString(phones).stream().map(PhoneUtils::removeExtraCharsFromPhone).collect(Collectors.toList());
    }

    /**
     * Splits on the pipe, drops empty pieces and trims the rest; "a| b||c" gives ["a", "b", "c"],
     * and String.split already drops trailing empty pieces, so "a|" gives ["a"].
     */
    public static List<String> splitString(String string) {
        List<String> strings = Lists.newArrayList();
        for (String s : string.split(DELIMITER)) {
            // Emptiness is tested after trimming, so a piece of only spaces is dropped.
            if (s != null && !s.trim().isEmpty()) {
                strings.add(s.trim());
            }
        }
        return strings;
    }

    /**
     * Used for columns without a length limit or splitting, leaving maxLength null and
     * multipleValues false.
     */
    DeliveryFormat(String description, boolean required) {
        this.description = description;
        this.required = required;
        this.maxLength = null;
        this.multipleValues = false;
    }

    DeliveryFormat(String description, boolean required, Integer maxLength, boolean multipleValues) {
        this.description = description;
        this.required = required;
        this.maxLength = maxLength;
        this.multipleValues = multipleValues;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    /**
     * Each constant writes its value here; when reached through updateObject, the value is
     * non-blank and has passed the length check.
     */
    public abstract void updateCustomer(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields);

    /**
     * Returns null for every column of this format.
     */
    @Override
    public String getChoiceCategory() {
        return null;
    }

    /**
     * Entry point for one cell: a blank cell does nothing, so an empty column never clears a field
     * that is already set.
     */
    @Override
    public void updateObject(@NotNull Customer customer, String value, DeliveryImporter importer, Map<Field, String> rowFields) {
        if (StringUtils.hasText(value)) {
            if (maxLength != null) {
                // Multi-value cells are split first, so the limit applies per piece: a PHONE cell
                // of two 30-character numbers passes even though the whole cell is over 40.
                if (multipleValues) {
                    for (String currentValue : splitString(value)) {
                        checkValueLength(currentValue);
                    }
                } else {
                    checkValueLength(value);
                }
            }
            // Runs only after every piece has passed, so a too-long value leaves the customer
            // untouched for this cell.
            updateCustomer(customer, value, importer, rowFields);
        }
    }

    private void checkValueLength(@NotNull String value) {
        // Compares the character count with maxLength, which callers only reach when maxLength is
        // non-null; a value exactly at the limit passes.
        if (value.length() > maxLength) {
            // The thrown exception carries the localized TooLong message together with the
            // offending value, the column name and the limit.
            throw Exceptions.illegalArgument(LocalizationUtil.getMessage(RestoServerErrors.TooLong), value, getName(), maxLength);
        }
    }
}
