/*
 * Converts the RestaurantSection option for printing service cheques on payment between the old
 * boolean printServiceChequeOnPay and the new string autoServicePrintOnPay. Upgrade turns true
 * into BEFORE_PAY and false into NEVER. Downgrade turns NEVER or null into false and anything else
 * into true. A call that finds the target property already present, or no source property, changes
 * nothing and returns false.
 */
package resto.back.sales.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class SetRestaurantSectionAutoServicePrintTimeOptionAdapter implements ModelChangeAdapter {

    private static final String CHANGE_ID = "SetRestaurantSectionAutoServicePrintTimeOption";
    private static final String PROP_NEW = "autoServicePrintOnPay";
    private static final String PROP_OLD = "printServiceChequeOnPay";
    
    /**
     * A mutable Guava set, returned directly by both class getters.
     */
    private static final Set<String> CLASS = Sets.newHashSet("RestaurantSection");
    
    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASS;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASS;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        if (entity.hasProperty(PROP_NEW)) {
            return false;
        }
        
        if (entity.hasProperty(PROP_OLD)) {
            boolean newVal = entity.getProperty(PROP_OLD).getBooleanValue();

            entity.createProperty(PROP_NEW).setStringValue(newVal ? "BEFORE_PAY" : "NEVER"); 
            // Removing the source property leaves a single representation, so a repeated call
            // returns false.
            entity.deleteProperty(PROP_OLD);
            return true;
        }
        
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        if (entity.hasProperty(PROP_OLD)) {
            return false;
        }
        
        if (entity.hasProperty(PROP_NEW)) {
            String newVal = entity.getProperty(PROP_NEW).getStringValue();

            // Every value except NEVER downgrades to true, so after a later upgrade it comes back
            // as BEFORE_PAY.
            entity.createProperty(PROP_OLD).setBooleanValue(newVal != null && !newVal.equals("NEVER")); 
            entity.deleteProperty(PROP_NEW);
            return true;
        }

        return false;
    }
    
    @NotNull
    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }

}
