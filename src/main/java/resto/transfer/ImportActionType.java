/*
 * What an import did with an entity, as reported to import listeners.
 */
package resto.transfer;

public enum ImportActionType {
    ENTITY_CREATED,
    ENTITY_UPDATED,
    ENTITY_DELETED,
    ENTITY_IMPORT_FAILED
}
