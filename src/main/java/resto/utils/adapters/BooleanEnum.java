/*
 * A yes/no/unset value for annotation elements, which can't be null: NULL means "not set, take
 * the default".
 */
package resto.utils.adapters;

public enum BooleanEnum {
    TRUE,
    FALSE,
    NULL
}
