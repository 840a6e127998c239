/*
 * How addresses are shown; LEGACY keeps the old single-line form.
 */
package resto.chain.corporation;

public enum AddressShowType {
    LEGACY
}
