/*
 * Result of a customer import: the total count, the number exchanged, a map from each customer not
 * exchanged to its failure reasons, lists of invalid phones and birthdays, a filtered-out count
 * and an optional error message. The counts and the map are set only through the constructor; the
 * filtered-out count and the error message have setters. The two lists are created empty by the
 * first two constructors and returned live by their getters, so callers fill them in place.
 */
package resto.back.store.api;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

@DataClass
public class CustomerImporterResult {

    /**
     * Both counts are fixed at construction and have no setters.
     */
    private int totalCustomersCount;
    private int exchangedCustomersCount;

    /**
     * Ассоциация клиента → набор причин неудачи, по которой клиент не был добавлен
     */
    @NotNull
    private Map<String, Collection<String>> notExchangedCustomers;

    @NotNull
    private Collection<String> invalidPhonesInIikoCard;

    @NotNull
    private Collection<String> invalidBirthdaysInIikoCard;

    /**
     * No constructor takes this value, so it stays 0 until
     * setFilteredOutByIikoCardCustomersQuantity is called.
     */
    private int filteredOutByIikoCardCustomersQuantity;

    @Nullable
    private String errorMessage;

    /**
     * Used for loading: the counts start at 0 and the lists empty, while the required map stays
     * null until it is filled.
     */
    protected CustomerImporterResult() {
        totalCustomersCount = 0;
        exchangedCustomersCount = 0;
        notExchangedCustomers = null; // required
        invalidBirthdaysInIikoCard = Lists.newArrayList();
        invalidPhonesInIikoCard = Lists.newArrayList();
        filteredOutByIikoCardCustomersQuantity = 0;
    }

    /**
     * The caller's map is stored as passed, and the lists start empty so callers can add to them
     * through the getters.
     */
    public CustomerImporterResult(int totalCustomersCount, int exchangedCustomersCount, @NotNull Map<String,
            Collection<String>> notExchangedCustomers) {
        this.totalCustomersCount = totalCustomersCount;
        this.exchangedCustomersCount = exchangedCustomersCount;
        this.notExchangedCustomers = notExchangedCustomers;
        invalidBirthdaysInIikoCard = Lists.newArrayList();
        invalidPhonesInIikoCard = Lists.newArrayList();
    }

    /**
     * Only the message is set; counts are 0, and the map and both lists stay null.
     */
    public CustomerImporterResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getExchangedCustomersCount() {
        return exchangedCustomersCount;
    }

    public int getTotalCustomersCount() {
        return totalCustomersCount;
    }

    @NotNull
    public Map<String, Collection<String>> getNotExchangedCustomers() {
        return notExchangedCustomers;
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(@Nullable String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @NotNull
    public Collection<String> getInvalidBirthdaysInIikoCard() {
        return invalidBirthdaysInIikoCard;
    }

    @NotNull
    public Collection<String> getInvalidPhonesInIikoCard() {
        return invalidPhonesInIikoCard;
    }

    public int getFilteredOutByIikoCardCustomersQuantity() {
        return filteredOutByIikoCardCustomersQuantity;
    }

    public void setFilteredOutByIikoCardCustomersQuantity(int filteredOutByIikoCardCustomersQuantity) {
        this.filteredOutByIikoCardCustomersQuantity = filteredOutByIikoCardCustomersQuantity;
    }
}
