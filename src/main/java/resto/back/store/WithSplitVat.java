/*
 * Anything whose VAT may be split (VAT of the goods kept apart from VAT of the services).
 */
package resto.back.store;

public interface WithSplitVat {

    boolean isSplitVat();

    void setSplitVat(boolean splitVat);
}
