/*
 * Result of checking an incoming invoice's prices against the supplier's and the independent price
 * lists: the errors found, and which kind of problem stopped the check or was met (the price lists
 * themselves are invalid, a price is missing from them, a price deviates beyond the allowed
 * limit).
 */
package resto.back.store.pricelist;

import resto.validate.SimpleValidationInfo;

public class IncomingInvoicePricesValidationInfo extends SimpleValidationInfo {

    private boolean priceListValidationError;
    private boolean priceIsNotInPriceList;
    private boolean priceListDeviationExceed;

    public boolean isPriceListValidationError() {
        return priceListValidationError;
    }

    public void setPriceListValidationError(boolean priceListValidationError) {
        this.priceListValidationError = priceListValidationError;
    }

    public boolean isPriceIsNotInPriceList() {
        return priceIsNotInPriceList;
    }

    public void setPriceIsNotInPriceList(boolean priceIsNotInPriceList) {
        this.priceIsNotInPriceList = priceIsNotInPriceList;
    }

    public boolean isPriceListDeviationExceed() {
        return priceListDeviationExceed;
    }

    public void setPriceListDeviationExceed(boolean priceListDeviationExceed) {
        this.priceListDeviationExceed = priceListDeviationExceed;
    }
}
