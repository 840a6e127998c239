/*
 * Two-valued flag that tells list whether a step runs inside a transaction.
 */
package resto.api.util;

public enum Transacted {
    TRUE, FALSE;

    public boolean isTrue(){
        return this == TRUE;
    }

    public boolean isFalse(){
        return this == FALSE;
    }
}
