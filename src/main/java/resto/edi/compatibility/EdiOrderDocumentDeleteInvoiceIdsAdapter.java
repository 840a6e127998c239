/*
 * Model change adapter for EdiOrderDocument that acts only on downgrade. There it rebuilds the
 * invoiceIds collection property from the incoming invoices currently linked to the order, and
 * upgrade leaves entities as they are.
 */
package resto.edi.compatibility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.edi.documents.EdiIncomingInvoice;
import resto.edi.documents.EdiOrderDocument;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Свойство "invoiceIds" удалено из EdiOrderDocument; при понижении версии модели
 * оно восстанавливается по накладным заказа.
 */
public class EdiOrderDocumentDeleteInvoiceIdsAdapter implements ModelChangeAdapter {

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("EdiOrderDocument");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("EdiOrderDocument");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // Nothing is converted on upgrade, and false reports the entity as unchanged.
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // Invoices are queried by the order's id at downgrade time, so the rebuilt list reflects
        // the current links and not any stored value.
        Collection<EdiIncomingInvoice> invoices = EdiOrderDocument.getInvoicesByOrderId(entity.getId());
        // With no linked invoices the property is not created at all and the entity counts as
        // unchanged.
        if (invoices.isEmpty()) {
            return false;
        }
        Collection<XMLValue> invoiceIdValues = new ArrayList<>();
        invoices.forEach(invoice -> {
            // Each element is a value named "r" holding one invoice guid, so an order with two
            // invoices gets a collection of two "r" values.
            final XMLValue idValue = XMLValue.newEmptyValue("r");
            idValue.setGuidValue(invoice.getId());
            invoiceIdValues.add(idValue);
        });

        final XMLValue idsProp = entity.createProperty("invoiceIds");
        idsProp.setCollectionValue(invoiceIdValues);

        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "EdiOrderDocumentDeleteInvoiceIdsAdapter";
    }
}
