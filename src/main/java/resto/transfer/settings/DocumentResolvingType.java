/*
 * What an imported document is matched by, besides its number, when it is looked for among stored
 * documents; CreateNew makes a new document instead.
 */
package resto.transfer.settings;

public enum DocumentResolvingType {
    CreateNew,
    Date,
    Store,
    Supplier
}
