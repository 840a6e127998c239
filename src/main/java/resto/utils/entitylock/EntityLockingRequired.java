/*
 * Marks an entity class whose instances must be locked (see EntityLockManager) before they are
 * changed, so that concurrent edits of one entity wait for each other.
 */
package resto.utils.entitylock;

public interface EntityLockingRequired {
}
