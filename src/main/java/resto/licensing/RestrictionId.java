/*
 * Identifiers of the restrictions a license sets for a module. Inside a license and the
 * restrictions state a restriction is keyed by its numeric value.
 */
package resto.licensing;

public enum RestrictionId {
    MAX_CONNECTIONS(1),
    EXPIRE_DATE(2),
    EDITION(3),
    DEMO(4),
    MAX_REVENUE_FOR_DEMO(5),
    CHECK_REVENUE_PERIOD_FOR_DEMO(6),
    CONNECTIONS_AND_EXPIRATIONS(7);

    private final int value;

    RestrictionId(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
