/*
 * How strictly the server checks that an order sent by a front does not take the id of another
 * order: not at all, softly (the order is saved under a new id), or strictly (the import fails).
 */
package resto.frontnet.cache;

public enum GroupOrderIdValidationSeverity {
    NONE,
    SOFT,
    STRICT
}
