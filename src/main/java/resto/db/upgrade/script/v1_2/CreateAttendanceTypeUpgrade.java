/*
 * Delegates creation of the attendance types to RmsDbSetup once entities are loaded.
 */
package resto.db.upgrade.script.v1_2;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.AttendanceType;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.dbsetup.RmsDbSetup;
import resto.db.upgrade.OldUpgradeScript;

public class CreateAttendanceTypeUpgrade extends OldUpgradeScript {
    @NotNull
    @Override
    public String getId() {
        return "CreateAttendanceTypeUpgrade";
    }

    @Override
    public void afterLoadEntites() {
        /*
         Типы явок создаём, только если ни одного не найдено.
        */
        Collection<AttendanceType> attedanceTypes = RestoServiceLocator.get(EntityManager.class).getAll(AttendanceType.class);
        // Returning here keeps a repeat run from adding a second set of types.
        if(!attedanceTypes.isEmpty()){
            return;
        }

        RmsDbSetup dbSetup = new RmsDbSetup();
        dbSetup.createAttedanceTypes();
    }
}
