/*
 * Whole-number settings of EGAIS work that the client sees as well. The single constant is how
 * many days a written-off excise mark stays in the mark table after its document date.
 */
package resto.external.egais;

import resto.db.DataClass;

@DataClass
public enum EgaisIntConstants {

    MAX_MARK_KEEP_DAYS(30);

    private final int value;

    EgaisIntConstants(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
