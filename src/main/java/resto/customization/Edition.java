/*
 * A product edition of the server: the restaurant server (RMS) or the chain server. It tells
 * which product runs and how a new database is set up.
 */
package resto.customization;

import org.jetbrains.annotations.NotNull;

import resto.db.dbsetup.DbSetup;

public abstract class Edition {

    /**
     * The edition's id, as set in the 'edition' property.
     */
    @NotNull
    public abstract String getId();

    public abstract boolean isChain();

    @NotNull
    public abstract String getProductName();

    /**
     * The initial data a new database of this edition is filled with.
     */
    @NotNull
    public abstract DbSetup getDbSetup();

    @Override
    public String toString() {
        return getId();
    }
}
