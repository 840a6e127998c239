/*
 * Pairs an extra SQL condition with the values bound to its placeholders.
 */
package resto.db.upgrade.updaters;

import org.jetbrains.annotations.NotNull;

/**
 * Description of additional SQL `WHERE` clause, which restricts update operation
 */
class WhereDescription {
    @NotNull private final String whereClause;
    @NotNull private final Object[] args;

    public WhereDescription(@NotNull String whereClause, @NotNull Object... args) {
        this.whereClause = whereClause;
        this.args = args;
    }

    public @NotNull String getWhereClause() {
        return whereClause;
    }

    /**
     * Returns the array passed to the constructor as is; the processors bind its values in order
     * after their other arguments.
     */
    public @NotNull Object[] getArgs() {
        return args;
    }
}
