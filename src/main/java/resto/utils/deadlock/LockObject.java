/*
 * Marks an object used as a monitor lock (synchronized) that the DeadlockManager watches.
 */
package resto.utils.deadlock;

public interface LockObject {
}
