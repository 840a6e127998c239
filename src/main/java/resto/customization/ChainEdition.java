/*
 * The edition of the chain server, which manages the restaurants of a chain.
 */
package resto.customization;

import org.jetbrains.annotations.NotNull;

import resto.brand.out.BrandInfo;
import resto.db.dbsetup.ChainDBSetup;
import resto.db.dbsetup.DbSetup;

public class ChainEdition extends Edition {
    public static final String ID = "chain";

    @NotNull
    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean isChain() {
        return true;
    }

    @NotNull
    @Override
    public String getProductName() {
        return BrandInfo.CHAIN;
    }

    @NotNull
    @Override
    public DbSetup getDbSetup() {
        return new ChainDBSetup();
    }
}
