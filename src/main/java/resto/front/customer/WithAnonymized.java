/*
 * Something that carries a customer's personal data and is anonymized when the customer asks to
 * have the data removed.
 */
package resto.front.customer;

public interface WithAnonymized {

    boolean isAnonymized();
}
