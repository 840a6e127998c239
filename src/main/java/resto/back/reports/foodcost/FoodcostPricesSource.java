/*
 * Describes over which dates and in which sources to look for product prices: a date range plus
 * two flags selecting invoices and price lists. Both dates pass through DateUtils.copyDate on
 * construction, and the getters return the stored Date objects.
 */
package resto.back.reports.foodcost;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DateUtils;

@DataClass
public class FoodcostPricesSource {

    @NotNull
    private final Date dateFrom;

    @NotNull
    private final Date dateTo;

    private final boolean searchInInvoices;

    private final boolean searchInPriceLists;

    @ConstructorWithoutArgs
    protected FoodcostPricesSource() {
        dateFrom = null;
        dateTo = null;
        searchInInvoices = false;
        searchInPriceLists = false;
    }

    /**
     * No check is made that dateFrom precedes dateTo or that at least one flag is true.
     */
    public FoodcostPricesSource(@NotNull Date dateFrom,
                                @NotNull Date dateTo,
                                boolean searchInInvoices,
                                boolean searchInPriceLists) {
        this.dateFrom = DateUtils.copyDate(dateFrom);
        this.dateTo = DateUtils.copyDate(dateTo);
        this.searchInInvoices = searchInInvoices;
        this.searchInPriceLists = searchInPriceLists;
    }

    @NotNull
    public Date getDateFrom() {
        return dateFrom;
    }

    @NotNull
    public Date getDateTo() {
        return dateTo;
    }

    public boolean isSearchInInvoices() {
        return searchInInvoices;
    }

    public boolean isSearchInPriceLists() {
        return searchInPriceLists;
    }
}
