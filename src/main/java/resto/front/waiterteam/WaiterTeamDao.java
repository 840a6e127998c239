/*
 * Access to the waiter teams of departments and to the assignments of waiters to teams. Teams
 * belong to a restaurant's own department, so they can be changed only on a restaurant server.
 */
package resto.front.waiterteam;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.chain.corporation.DepartmentEntity;
import resto.replication.ServerInstance;

public interface WaiterTeamDao {

    @NotNull
    Collection<WaiterTeam> getAllTeamsByDepartment(@NotNull DepartmentEntity department);

    /**
     * The assignments of the current server's department, created when missing.
     */
    @NotNull
    WaiterTeamAssignments getOrCreateAssignmentsInDepartment();

    WaiterTeamAssignments getAssignmentsByDepartment(@NotNull DepartmentEntity department);

    Collection<WaiterTeamAssignments> getAssignments();

    /**
     * Refuses changes of teams and assignments on a chain server.
     */
    static void assertModificationsAllowed() {
        if (ServerInstance.isChain()) {
            throw RestoException.format("Waiter teams can be changed on a restaurant server only");
        }
    }
}
