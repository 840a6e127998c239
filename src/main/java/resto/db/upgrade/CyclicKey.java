/*
 * An object that is processed on some days of a cycle only: its key hash picks its day.
 */
package resto.db.upgrade;

public interface CyclicKey {

    int getKeyHashCode();
}
