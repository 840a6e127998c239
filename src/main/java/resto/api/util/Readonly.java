/*
 * Two-valued flag that tells list whether its entity-fetch transaction is read-only.
 */
package resto.api.util;

public enum Readonly {
    TRUE, FALSE;

    public boolean isTrue() {
        return this == TRUE;
    }

    public boolean isFalse() {
        return this == FALSE;
    }
}
