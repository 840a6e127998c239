/*
 * How a change sets an entity's revision: to the transaction's revision (clients get the change), to
 * the revision it had before (clients are not told), or to zero.
 */
package resto.db.loaders;

public enum RevisionIncrementMode {
    NEED_UPDATE,
    KEEP_OLD,
    RESET_TO_ZERO
}
