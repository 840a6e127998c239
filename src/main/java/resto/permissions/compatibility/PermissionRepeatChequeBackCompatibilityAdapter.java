/*
 * Hands the removed-permissions base adapter the single name CAN_REPEAT_CHEQUE and reports a fixed
 * descriptive change identifier.
 */
package resto.permissions.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PermissionRepeatChequeBackCompatibilityAdapter extends RemovedPermissionsCompatibilityAdapter {  
    /**
     * Collections.singleton yields an immutable one-element set, so nothing can be added to it
     * later.
     */
    private static final Set<String> REMOVE_PERMISSIONS = Collections.singleton("CAN_REPEAT_CHEQUE");

    /**
     * Конструктор.
     */    
    public PermissionRepeatChequeBackCompatibilityAdapter() {
        super(REMOVE_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "Remove permission CAN_REPEAT_CHEQUE";
    }
}
