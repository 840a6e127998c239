/*
 * Additional data of a loyalty card (version 5.1) payment in an external order: the guest's
 * credential and how to search by it, read from the payment's JSON.
 */
package resto.iikonet.orders.payments.iikoCard51;

public class IikoCard51PaymentInfo {
    private String credential;
    private IikoCard51SearchScope searchScope;

    public String getCredential() {
        return credential;
    }

    public IikoCard51SearchScope getSearchScope() {
        return searchScope;
    }
}
