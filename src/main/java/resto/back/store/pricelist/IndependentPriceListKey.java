/*
 * Key of the independent price lists. There is a single series of them, so the key carries
 * nothing and all keys are equal.
 */
package resto.back.store.pricelist;

import javax.persistence.Embeddable;

import resto.db.DataClass;

@Embeddable
@DataClass
public class IndependentPriceListKey {

    @Override
    public boolean equals(Object o) {
        return o instanceof IndependentPriceListKey;
    }

    @Override
    public int hashCode() {
        return IndependentPriceListKey.class.hashCode();
    }

    @Override
    public String toString() {
        return "IndependentPriceListKey";
    }
}
