/*
 * The edition of a single restaurant server (RMS), the default edition.
 */
package resto.customization;

import org.jetbrains.annotations.NotNull;

import resto.brand.out.BrandInfo;
import resto.db.dbsetup.DbSetup;
import resto.db.dbsetup.RmsDbSetup;

public class RmsEdition extends Edition {
    /**
     * EditionManager.setEdition compares its argument with this value ignoring case, so "Default"
     * also selects this edition.
     */
    public static final String ID = "default";

    @NotNull
    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean isChain() {
        // isReplicatingRms in EditionManager then depends on the current server instance alone.
        return false;
    }

    @NotNull
    @Override
    public String getProductName() {
        return BrandInfo.RMS;
    }

    @NotNull
    @Override
    public DbSetup getDbSetup() {
        // Each call builds a new RmsDbSetup, so callers never share one instance.
        return new RmsDbSetup();
    }
}
