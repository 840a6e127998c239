/*
 * Registers DetailedVatInvoice for both upgrade and downgrade under its change id without changing
 * any data in either direction.
 */
package resto.back.store.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Адаптер совместимости для DetailedVatInvoice: данные не меняет ни при upgrade, ни при downgrade.
 */
public class DetailedVatInvoiceStornedAdapter implements ModelChangeAdapter {

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("DetailedVatInvoice");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("DetailedVatInvoice");
    }

    /**
     * Returning false reports no modification, in line with the return values of the other
     * adapters here.
     */
    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // ничего не делаем
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // ничего не делаем
        return false;
    }

    @Override
    @NotNull
    public String getChangeId() {
        // The id string matches the class name, as with the other adapters in this package.
        return "DetailedVatInvoiceStornedAdapter";
    }
}
