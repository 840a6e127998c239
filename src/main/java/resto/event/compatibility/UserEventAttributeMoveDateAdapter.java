/*
 * Moves the date of each UserEvent attribute between two places. Upgrade carries it from the
 * attribute into the attribute's id property, and downgrade carries it back out again. The same
 * single-class set serves both directions, and both methods always return true.
 */
package resto.event.compatibility;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class UserEventAttributeMoveDateAdapter implements ModelChangeAdapter {

    private static final Set<String> CLASSNAMES = Collections.unmodifiableSet(Sets.newHashSet("UserEvent"));

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return CLASSNAMES;
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return CLASSNAMES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        for (XMLValue attribute : entity.getProperty("attributes").getCollectionValue()) {
            // Attributes without a top-level date are skipped, so running upgrade again leaves
            // attributes that were already converted unchanged.
            XMLValue dateProperty = attribute.tryGetProperty("date");
            if (dateProperty != null) {
                // The value is copied before the old property is deleted; deleting first would
                // lose the date.
                attribute.getProperty("id").createProperty("date").setDateValue(dateProperty.getDateValue());
                dateProperty.deleteFromParent();
            }
        }
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        for (XMLValue attribute : entity.getProperty("attributes").getCollectionValue()) {
            // Reads the date nested under id, recreates it on the attribute, then removes the
            // nested copy, mirroring upgrade.
            XMLValue dateProperty = attribute.getProperty("id").getProperty("date");
            attribute.createProperty("date").setDateValue(dateProperty.getDateValue());
            dateProperty.deleteFromParent();
        }
        return true;
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "UserEventAttributeMoveDateAdapter";
    }
}
