/*
 * Renames paymentDate to manualPaymentDate on upgrade and back on downgrade for the listed
 * document classes, and never overwrites a property that already has the target name.
 */
package resto.back.store.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Переименование свойства paymentDate -> manualPaymentDate при обновлении и обратно при откате.
 * <p>
 * Если у документа уже есть свойство с целевым именем, документ не изменяется.
 */
public class RenameDocumentManualPaymentDateAdapter implements ModelChangeAdapter {

    /**
     * These document classes are affected in both directions.
     */
    private static final Set<String> CLASSES = Sets.newHashSet(
            "IncomingInvoice", "IncomingReturnedInvoice", "IncomingService", "OutgoingInvoice",
            "OutgoingService", "ReturnedInvoice", "SalesDocument"
    );

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // The target name is checked first so an existing manualPaymentDate is kept. A document
        // carrying both names is left as is and reported as unchanged.
        if (entity.hasProperty("manualPaymentDate")) {
            return false;
        } else if (entity.hasProperty("paymentDate")) {
            entity.getProperty("paymentDate").rename("manualPaymentDate");
            return true;
        }
        // Neither property is present, so there is nothing to rename.
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // This mirrors upgrade: an existing paymentDate blocks the rename so that its value is not
        // replaced.
        if (entity.hasProperty("paymentDate")) {
            return false;
        } else if (entity.hasProperty("manualPaymentDate")) {
            entity.getProperty("manualPaymentDate").rename("paymentDate");
            return true;
        }
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "RenameDocumentManualPaymentDateAdapter";
    }
}
