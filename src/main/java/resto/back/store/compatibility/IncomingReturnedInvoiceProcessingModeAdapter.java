/*
 * Converts IncomingReturnedInvoice XML between model versions around the processingMode property.
 * Upgrading fills in a missing processingMode with the stored invoice's mode, or with RETURN_DISH
 * when no invoice with that id is stored. Downgrading leaves an absent or RETURN_DISH mode alone
 * and refuses any other mode with a user-facing error. Both directions look up the invoice by the
 * XML entity's id through the EntityManager taken from the service locator.
 */
package resto.back.store.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.store.IncomingReturnedInvoice;
import resto.back.store.IncomingReturnedInvoiceProcessingMode;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.DateUtils;

public class IncomingReturnedInvoiceProcessingModeAdapter implements ModelChangeAdapter {

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("IncomingReturnedInvoice");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("IncomingReturnedInvoice");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        if (entity.hasProperty("processingMode")) {
            // документ видимо новый, хэндшекнутый с серверто, который уже поддерживает эту фичу
            return false;
        } else {
            // документ старый: берём режим обработки из БД или ставим RETURN_DISH
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);
            final IncomingReturnedInvoice invoice = em.get(IncomingReturnedInvoice.class, entity.getId());
            // Both branches write a value, so the upgraded XML always carries processingMode.
            if (invoice != null) {
                // The enum's name() is stored, which is the same form that downgrade compares
                // against RETURN_DISH.name().
                entity.createProperty("processingMode").setStringValue(invoice.getProcessingMode().name());
            } else {
                entity.createProperty("processingMode").setStringValue(IncomingReturnedInvoiceProcessingMode.RETURN_DISH.name());
            }
            return true;
        }
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // Downgrade only acts on a present mode that differs from RETURN_DISH. For example, a
        // missing property or "RETURN_DISH" returns false with the XML untouched, while any other
        // value ends in an exception.
        if (entity.hasProperty("processingMode")
                && !IncomingReturnedInvoiceProcessingMode.RETURN_DISH.name().equals(entity.getProperty("processingMode").getStringValue())) {
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);
            final IncomingReturnedInvoice invoice = em.callTransacted(() -> em.get(IncomingReturnedInvoice.class, entity.getId()));
            // The message details come from the stored invoice rather than the XML, so a missing
            // record is raised as an internal RestoException instead of a user-facing one.
            if (invoice == null) {
                // такого быть не должно - он реплицируется
                throw RestoException.format("Replicated IncomingReturnedInvoice not found in EntityManager. IncomingReturnedInvoice id: %s", entity.getId());
            }
            // The localized part gives the user the document number, incoming date and localized
            // mode name. The formatted English text adds the raw mode and the whole invoice for
            // diagnostics.
            throw DisplayableException.message(RestoServerErrors.Replication_cant_send_IncomingReturnedInvoiceProcessingUnsupportedProcessingMode,
                        invoice.getDocumentNumber(), DateUtils.DATE_FORMAT.format(invoice.getDateIncoming()), LocalizationUtil.getEnumName(invoice.getProcessingMode()))
                    .format("Replication of IncomingReturnedInvoice with processing mode %s to not upgraded RMS server is prohibited. " +
                            "Upgrade RMS or change processing mode. Document: %s", invoice.getProcessingMode(), invoice);
        }
        // Downgrade never changes the XML: it either throws or returns false.
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        // The change id is taken from the class's simple name, so renaming the class also changes
        // the id.
        return IncomingReturnedInvoiceProcessingModeAdapter.class.getSimpleName();
    }
}
