/*
 * Removes the "invoiceType" property from VatInvoice entities when upgrading, and on downgrade
 * writes it back with a fixed value. This gives each side the entity shape it expects, and both
 * directions apply only to VatInvoice.
 */
package resto.back.documents.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * При переходе с версии, где нет типа счет-фактуры, до текущей, нужно удалить параметр с типом.
 */
public class VatInvoiceTypeAdapter implements ModelChangeAdapter {
    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("VatInvoice");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("VatInvoice");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // Reports a change only when a property was actually deleted.
        return entity.tryDeleteProperty("invoiceType");
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // Downgrade always sets the same fixed type and always reports a change.
        final XMLValue invoiceType = entity.createProperty("invoiceType");
        invoiceType.setStringValue("CONSOLIDATED_BY_TAX_CATEGORIES");
        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "VatInvoiceTypeAdapter";
    }
}
