/*
 * Fill factor groups of tables and indexes: the FILLFACTOR a group stands for, with UNKNOWN for "not
 * set" (the value the servers report for an index created without one).
 */
package resto.db.upgrade;

public enum FillFactorGroup {
    /** Not set: the parent's fill factor applies. */
    UNKNOWN(0),
    /** Tables whose rows are rarely changed: pages are filled completely. */
    STATIC(100),
    /** Ordinary tables. */
    DEFAULT(90),
    /** Tables whose rows grow or change often after insertion: room is left for updates. */
    SPARSE(70);

    private final int value;

    FillFactorGroup(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The group's fill factor, or parentValue when the group is UNKNOWN.
     */
    public int getValueOrParent(int parentValue) {
        return this == UNKNOWN ? parentValue : value;
    }
}
