/*
 * A store as the client saves it: the store itself, its GLN, and whether it takes part in internal
 * transfers between legal entities (which needs a representative supplier on a chain).
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ByValue;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class StoreInfo {

    @NotNull
    private ByValue<Store> store;
    @Nullable
    private String gln;
    private boolean useForInternalTransfers;

    @ConstructorWithoutArgs
    protected StoreInfo() {
    }

    public StoreInfo(@NotNull ByValue<Store> store, @Nullable String gln, boolean useForInternalTransfers) {
        this.store = store;
        this.gln = gln;
        this.useForInternalTransfers = useForInternalTransfers;
    }

    @NotNull
    public ByValue<Store> getStore() {
        return store;
    }

    @Nullable
    public String getGln() {
        return gln;
    }

    public boolean isUseForInternalTransfers() {
        return useForInternalTransfers;
    }
}
