/*
 * How an item of the class model differs between the current (saved) and the new model.
 */
package resto.model;

public enum ChangeStatus {
    ADDED,
    REMOVED,
    CHANGED,
    NOT_CHANGED
}
