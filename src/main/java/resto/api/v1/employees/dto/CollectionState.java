/*
 * Declares two constants, EMPTY and NULL, carrying no fields or behaviour.
 */
package resto.api.v1.employees.dto;

public enum CollectionState {
    EMPTY,
    NULL;
}
