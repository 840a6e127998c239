/*
 * Model change adapter declared for Product in both directions. Its upgrade and downgrade always
 * return false without touching the value, so it supplies its change id while leaving serialized
 * data as it is.
 */
package resto.back.store.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Адаптер для Product, который при апгрейде и даунгрейде ничего не меняет.
 */
public class ProductBarcodesRenameGs1NameToProductFiscalNameAdapter implements ModelChangeAdapter {

    private static final Set<String> upgradeable = Collections.singleton("Product");

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("Product");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return upgradeable;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue value) {
        // Returns false without reading the value, signalling that nothing was modified.
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue value) {
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "ProductBarcodesRenameGs1NameToProductFiscalNameAdapter";
    }

}
