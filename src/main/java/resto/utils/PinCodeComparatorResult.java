/*
 * How two PIN codes compare: the same, one contained in the other (partly equal), or different.
 */
package resto.utils;

public enum PinCodeComparatorResult {
    PIN_CODES_EQUALS,
    PART_OF_PIN_CODES_EQUALS,
    PIN_CODES_NOT_EQUALS
}
