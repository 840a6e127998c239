/*
 * Finds the one stored customer that best matches incoming customer data, through CustomerDao. It
 * first tries direct id lookups, and the CustomerSearcherType decides which incoming id is used
 * for which lookup. If no id matches, it gathers candidates either by counteragent codes or by
 * phone numbers. Phone candidates must also share name words with the input, and the most recently
 * created candidate wins. Anonymized input can only resolve through an id match during
 * CUSTOMERS_IMPORT.
 */
package resto.customer;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.Entity;
import resto.db.Guid;
import resto.front.customer.Customer;
import resto.front.customer.dao.CustomerDao;

public class CustomerSearcher {

    @NotNull
    private final CustomerDao customerDao;
    /**
     * Sorts the newest dateCreated first and puts customers with no date after all dated ones.
     * Ties are broken by ascending id, so after sorting, index 0 is the latest-created customer
     * and the choice among equal dates is deterministic.
     */
    @NotNull
    private static final Comparator<Customer> CUSTOMERS_BY_DATE_CREATED_AND_ID_COMPARATOR =
            createCustomerByDateCreatedAndIdComparator();

    public CustomerSearcher(@NotNull CustomerDao customerDao) {
        this.customerDao = customerDao;
    }

    @NotNull
    private static Comparator<Customer> createCustomerByDateCreatedAndIdComparator() {
        return Comparator.comparing(Customer::getDateCreated, Comparator.nullsLast(Comparator.<Date>naturalOrder().reversed()))
                .thenComparing(Comparator.comparing(Entity::getId));
    }

    /**
     * Turns the DTO's CustomerPhoneDto list into plain strings but keeps null as null, so the main
     * search then falls back to the single phone. maxResults is passed through to the DAO phone
     * queries.
     */
    @Nullable
    public Customer searchCustomer(@NotNull CustomerDto externalCustomer,
                                   @NotNull CustomerSearcherType searcherType,
                                   @Nullable Integer maxResults) {
        final List<String> additionalPhones = externalCustomer.getAdditionalPhones() == null ?
                null : externalCustomer.getAdditionalPhones().stream().map(CustomerPhoneDto::getPhone).collect(Collectors.toList());

        return searchCustomer(
                externalCustomer.getExternalId(),
                externalCustomer.getId(),
                externalCustomer.getName(),
                externalCustomer.getSurName(),
                externalCustomer.getPhone(),
                additionalPhones,
                externalCustomer.isAnonymized(),
                externalCustomer.getCounteragentInfo(),
                searcherType,
                maxResults);
    }

    /**
     * Runs the same search with null passed for maxResults.
     */
    @Nullable
    public Customer searchCustomer(@NotNull CustomerDto externalCustomer,
                                   @NotNull CustomerSearcherType searcherType) {
        return searchCustomer(externalCustomer, searcherType, null);
    }

    /**
     * Returns null when nothing matches. isAnonymized is unboxed in the conditions below, so it
     * must not be null.
     */
    @Nullable
    public Customer searchCustomer(@Nullable UUID externalId,
                                   @Nullable UUID id,
                                   @Nullable String name,
                                   @Nullable String surName,
                                   @Nullable String phone,
                                   @Nullable Collection<String> additionalPhones,
                                   Boolean isAnonymized,
                                   @Nullable CustomerOrganizationDetailsInfoDto counteragentInfo,
                                   @NotNull CustomerSearcherType searcherType,
                                   @Nullable Integer maxResults) {

        // A match by id takes priority over any phone or counteragent match.
        Customer customerById = trySearchCustomerById(externalId, id, searcherType);

        if (customerById != null) {

            // An anonymized input whose id matches a stored customer yields that customer only for
            // CUSTOMERS_IMPORT; every other type gets null.
            if (isAnonymized && searcherType != CustomerSearcherType.CUSTOMERS_IMPORT) {
                return null;
            }

            return customerById;
        }

        // Without an id match, anonymized input never falls back to phone or name matching,
        // whatever the type.
        if (isAnonymized) {
            return null;
        }

        // Only ORDER_REQUEST asks the phone queries to leave out deleted customers; every other
        // type passes false.
        boolean filterDeletedCustomers = false;
        if (searcherType == CustomerSearcherType.ORDER_REQUEST) {
            filterDeletedCustomers =  true;
        }

        List<Customer> existingCustomers = Lists.newArrayList();

        if (searcherType == CustomerSearcherType.CUSTOMERS_COUNTERAGENT) {

            // Without counteragent info the candidate list stays empty, so the method returns
            // null.
            if (counteragentInfo != null) {
                // соберем всех неудаленных клиентов с такими же code и accountingReasonCode
                existingCustomers.addAll(
                        customerDao.getAllNotDeletedCustomersWithCounteragentInfo(
                                counteragentInfo.getCode(),
                                counteragentInfo.getAccountingReasonCode()
                        )
                );
            }
        } else {

            // With no extra-phone list, a null phone gives no candidates. Otherwise the main
            // phone, if present, goes first and every extra phone follows in one query. maxResults
            // is forwarded in both cases.
            if (additionalPhones == null) {
                if (phone != null) {
                    existingCustomers.addAll(customerDao.getCustomersByPhone(phone, filterDeletedCustomers, maxResults));
                }
            } else {
                final List<String> phones = Lists.newArrayList();
                if (phone != null) {
                    phones.add(phone);
                }
                phones.addAll(additionalPhones);

                existingCustomers.addAll(customerDao.getCustomersByPhones(phones, filterDeletedCustomers, maxResults));
            }
        }

        List<Customer> searchCustomers = null;

        // Counteragent candidates skip the name check; all other candidates must share name words
        // with the input.
        if (searcherType == CustomerSearcherType.CUSTOMERS_COUNTERAGENT) {
            searchCustomers = existingCustomers;
        } else {
            searchCustomers = getCustomersByFullName(existingCustomers, getSplittedNames(name, surName));
        }

        // Both possible lists are built locally, either existingCustomers or a newly collected
        // stream, so the in-place sort below never reorders a list returned by the DAO.
        if (searchCustomers.isEmpty()) {
            return null;
        }

        // A single candidate is returned without sorting.
        if (searchCustomers.size() == 1) {
            return searchCustomers.get(0);
        }

        // выбираем самого свежего клиента
        Collections.sort(searchCustomers, CUSTOMERS_BY_DATE_CREATED_AND_ID_COMPARATOR);
        return searchCustomers.get(0);
    }

    /**
     * CSV_IMPORT never matches by id. CUSTOMERS_IMPORT uses externalId as customerRmsId and id as
     * the second key. ORDER_REQUEST swaps the two, and CUSTOMERS_COUNTERAGENT uses only id as
     * customerRmsId. Any other type throws RestoException. customerRmsId is tried first through
     * getCustomerByIdNullable, then the second key, and the first hit is returned.
     */
    @Nullable
    private Customer trySearchCustomerById(@Nullable UUID externalId, @Nullable UUID id,
                                           @NotNull CustomerSearcherType searcherType) {
        UUID customerRmsId = null;
        UUID customerIikoNetId = null;

        if (searcherType == CustomerSearcherType.CSV_IMPORT) {
            return null;
        } else if (searcherType == CustomerSearcherType.CUSTOMERS_IMPORT) {
            customerRmsId = externalId;
            customerIikoNetId = id;
        } else if (searcherType == CustomerSearcherType.ORDER_REQUEST) {
            customerRmsId = id;
            customerIikoNetId = externalId;
        } else if (searcherType == CustomerSearcherType.CUSTOMERS_COUNTERAGENT) {
            customerRmsId = id;
        } else {
            throw RestoException.format("Unknown customer searcher type %s", searcherType.toString());
        }

        // поиск клиента внутри бд по idRms
        if (customerRmsId != null) {
            // The Guid is built by parsing the string form of the UUID.
            Guid customerRmsIdEntity = Guid.parseUUID(customerRmsId.toString());
            Customer customer = customerDao.getCustomerByIdNullable(customerRmsIdEntity);
            if (customer != null) {
                return customer;
            }
        }

        // поиск клиента внутри бд по IIKO net id
        if (customerIikoNetId != null) {
            Guid customerIikoNetIdEntity = Guid.parseUUID(customerIikoNetId.toString());
            Customer customer = customerDao.getCustomerByIikoNetId(customerIikoNetIdEntity);
            if (customer != null) {
                return customer;
            }
        }

        return null;
    }

    @NotNull
    private static List<Customer> getCustomersByFullName(Collection<Customer> existingCustomers,
                                                         CustomerDto newCustomer) {
        return getCustomersByFullName(existingCustomers, getSplittedNames(newCustomer));
    }

    /**
     * Keeps customers whose name words and the input's words contain one another in either
     * direction. For example, input ANNA matches a stored ANNA LEE, and input ANNA LEE matches a
     * stored ANNA, but ANNA KAY does not match ANNA LEE. Blank name and surname give an empty set,
     * which every set contains, so all candidates pass.
     */
    @NotNull
    private static List<Customer> getCustomersByFullName(Collection<Customer> existingCustomers,
                                                         Set<String> newCustomerNames) {
        return existingCustomers.stream().filter(
                customer -> isSubset(newCustomerNames, getSplittedNames(customer))
        ).collect(Collectors.toList());
    }

    /**
     * Splits on runs of whitespace after upper-casing and merges the words into one set, so order,
     * case and repeats don't matter: Lee Anna and ANNA LEE give the same set. The name is read
     * without a null check, so it is expected to be non-null, while the surname may be null or
     * blank.
     */
    private static Set<String> getSplittedNames(Customer customer) {
        Set<String> names = new HashSet<>();

        if (!customer.getName().isEmpty()) {
            names.addAll(Arrays.asList(customer.getName().toUpperCase().split("[\\s]+")));
        }
        if (StringUtils.isNotBlank(customer.getSurname())) {
            names.addAll(Arrays.asList(customer.getSurname().toUpperCase().split("[\\s]+")));
        }

        return names;
    }

    private static Set<String> getSplittedNames(CustomerDto customer) {
        return getSplittedNames(customer.getName(), customer.getSurName());
    }

    /**
     * Uses the same splitting; a null or whitespace-only part adds no words.
     */
    private static Set<String> getSplittedNames(@Nullable String name, @Nullable String surname) {
        Set<String> names = new HashSet<>();

        if (StringUtils.isNotBlank(name)) {
            names.addAll(Arrays.asList(name.toUpperCase().split("[\\s]+")));
        }
        if (StringUtils.isNotBlank(surname)) {
            names.addAll(Arrays.asList(surname.toUpperCase().split("[\\s]+")));
        }

        return names;
    }

    /**
     * Tests whether the smaller set lies inside the larger. With equal sizes this holds only when
     * the two sets are equal.
     */
    private static boolean isSubset(Set<String> set1, Set<String> set2) {
        return (set1.size() > set2.size()) ? set1.containsAll(set2) : set2.containsAll(set1);
    }

    private static boolean stringsEquals(@Nullable String one, @Nullable String two) {
        return (StringUtils.isBlank(one) && StringUtils.isBlank(two)) ||
                (StringUtils.equalsIgnoreCase(StringUtils.trim(one), StringUtils.trim(two)));
    }
}
