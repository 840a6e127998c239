/*
 * Renames the konturId property and its konturId_date and konturId_number companions to the
 * matching ediId names on upgrade, and back again on downgrade. It applies to both
 * EdiOrderDocument and EdiIncomingInvoice entities. Each of the three properties is checked
 * independently, so an entity holding only some of them still gets those renamed. The return value
 * is true when at least one rename happened.
 */
package resto.edi.compatibility;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Переименовывает в заказах edi/накладных поле konturId в ediId.
 */
public class EdiRenameKonturIdToEdiIdAdapter implements ModelChangeAdapter {
    /**
     * One set serves both directions because the rename is symmetric.
     */
    private static final Set<String> EDI_CLASSES = ImmutableSet.of("EdiOrderDocument", "EdiIncomingInvoice");

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return EDI_CLASSES;
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return EDI_CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // The result accumulates over three separate checks; an entity holding only konturId_date
        // gets one rename and returns true.
        boolean result = false;
        if (entity.containsProperty("konturId")) {
            XMLValue prop = entity.getProperty("konturId");
            prop.rename("ediId");
            result = true;
        }
        // Separate ifs rather than else-if, so every present property is renamed in one pass.
        if (entity.containsProperty("konturId_date")) {
            XMLValue prop = entity.getProperty("konturId_date");
            prop.rename("ediId_date");
            result = true;
        }
        if (entity.containsProperty("konturId_number")) {
            XMLValue prop = entity.getProperty("konturId_number");
            prop.rename("ediId_number");
            result = true;
        }

        return result;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // Mirrors upgrade exactly, so an upgrade followed by a downgrade restores the original
        // property names.
        boolean result = false;
        if (entity.containsProperty("ediId")) {
            XMLValue prop = entity.getProperty("ediId");
            prop.rename("konturId");
            result = true;
        }
        if (entity.containsProperty("ediId_date")) {
            XMLValue prop = entity.getProperty("ediId_date");
            prop.rename("konturId_date");
            result = true;
        }
        if (entity.containsProperty("ediId_number")) {
            XMLValue prop = entity.getProperty("ediId_number");
            prop.rename("konturId_number");
            result = true;
        }

        return result;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "EdiRenameKonturIdToEdiIdAdapter";
    }
}
