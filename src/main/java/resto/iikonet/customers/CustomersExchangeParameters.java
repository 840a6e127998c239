/*
 * Parameters of the customers exchange with the cloud service; filterInvalidPhones leaves out
 * customers whose phone numbers are not valid.
 */
package resto.iikonet.customers;

import resto.iikonet.IikoBizExchangeParameters;

public class CustomersExchangeParameters extends IikoBizExchangeParameters {
    private final boolean filterInvalidPhones;

    public CustomersExchangeParameters(boolean forceReload, boolean filterInvalidPhones) {
        super(forceReload);
        this.filterInvalidPhones = filterInvalidPhones;
    }

    public boolean isFilterInvalidPhones() {
        return filterInvalidPhones;
    }
}
