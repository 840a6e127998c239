/*
 * Clears the assignedToDepartments value of users who are suppliers but not employees. On a
 * replicating database nothing is changed locally; User and its dependencies are registered for
 * forced replication instead. Otherwise every User entity is loaded, checked, and saved back one
 * at a time.
 */
package resto.db.upgrade.script.v5_3;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

public class SuppliersResetAssignedToDepartmentsUpgrade extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    @NotNull public String getId() {
        return "SuppliersResetAssignedToDepartmentsUpgrade";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        if( isReplicatingRMS() ) {
            addForcedReplicationUserDependencies();

            addForcedReplicationClass( "User" );
        } else {
            XMLEntityDao dao = getXmlDao();
            for( XMLEntity user : dao.loadAll( "User" ) ) {
                XMLValue supplierProperty = user.tryGetProperty( "supplier" );
                XMLValue employeeProperty = user.tryGetProperty( "employee" );
                // Both properties must be present: a user lacking the employee property is left
                // alone, as is one whose supplier flag is missing or false. Only supplier true
                // together with employee false matches.
                if( supplierProperty != null && supplierProperty.getBooleanValue() && 
                   (employeeProperty != null && !employeeProperty.getBooleanValue()) ) {
                    // The property is obtained or created first, so users stored without it still
                    // end up with an explicit null value.
                    XMLValue assignedToDepartmentsProperty = user.tryCreateProperty( "assignedToDepartments" );
                    assignedToDepartmentsProperty.makeNull();

                    dao.update( user );

                    // The check avoids building the message string when debug logging is off.
                    if( LOG.isDebugEnabled()) {
                        LOG.debug( "Reset assignedTo departments for supplier " + user.toString() );
                    }
                }
            }
        }
    }
}
