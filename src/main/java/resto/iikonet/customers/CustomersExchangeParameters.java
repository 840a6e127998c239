/*
 * TODO-P8 header
 */
package resto.iikonet.customers;

public class CustomersExchangeParameters {
}
