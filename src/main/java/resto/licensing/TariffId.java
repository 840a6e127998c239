/*
 * Tariff sources switched by the EDITION bit mask of the ADDITIONAL_INFO module; index is the bit
 * number in that mask.
 */
package resto.licensing;

public enum TariffId {
    ;

    private final int index;

    TariffId(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
