/*
 * Limits concurrent replication calls per department. Each call's arguments are scanned for a
 * replication request or result to find a department id. acquire adds that id to a shared set and
 * release removes it. The set's size counts running replications, so no more departments than the
 * configured total limit replicate at once, and one department never runs two replications in
 * parallel. release expects acquire to have run earlier for the same request arguments.
 */
package resto.rpc;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.localization.generated.RestoServerErrors;
import resto.monitoring.activity.RequestInfo;
import resto.replication.ReplicationRequest;
import resto.replication.ReplicationResult;
import resto.replication.ServerNode;
import resto.replication.SourceTargetPair;

public class ReplicationSemaphore extends MethodCallSemaphore{
    /**
     * Readers-writers synchronization used to provide multi-read
     * but single-write access rights to {@link #currentlyReplicatedDepartments}.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    /**
     * Ids of departments with a replication in progress. Its size is the number of permits in use.
     * availablePermits reads it under the read lock, and it is changed only under the write lock.
     */
    @GuardedBy("rwLock")
    private final Set<Guid> currentlyReplicatedDepartments = new HashSet<>();

    public ReplicationSemaphore(@NotNull final String name) {
        super(name);
    }

    @Override
    protected void acquire(@NotNull final RequestInfo requestInfo) {
        // The limit is read from properties on every call, so a changed setting applies to the
        // next acquire without rebuilding the semaphore.
        final int totalLimit =
                RestoServiceLocator.get(RestoProperties.class).getReplicationParallelThreadTotalLimit();

        // Resolved before locking, so the argument scan and any exception it throws happen outside
        // the lock.
        final Guid departmentId = findRmsDepartmentId(requestInfo);
        // The limit check and the add must share one write lock. Otherwise two threads could both
        // see the size below the limit and both add.
        rwLock.writeLock().lock();
        try {
            final int size = currentlyReplicatedDepartments.size();
            // Checked before the duplicate test, so a department that is already running gets the
            // limit error when the set is full. With limit 3 and 3 departments active, 3 + 1 > 3
            // throws.
            if ((size + 1) > totalLimit)
                throw DisplayableException.error(RestoServerErrors.Max_parallel_replication_number_exceeded, totalLimit);

            // add returns false when the id is already present, which rejects a second parallel
            // replication of the same department.
            if (!currentlyReplicatedDepartments.add(departmentId))
                throw DisplayableException.error(RestoServerErrors.Replication_is_already_in_progress);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    @Override
    protected void release(@NotNull final RequestInfo requestInfo) {
        // The id is found from the same arguments as in acquire, so both methods resolve the same
        // department.
        final Guid departmentId = findRmsDepartmentId(requestInfo);
        final boolean wasReleasedByItself;
        rwLock.writeLock().lock();
        try {
            wasReleasedByItself = currentlyReplicatedDepartments.remove(departmentId);
        } finally {
            rwLock.writeLock().unlock();
        }

        // Thrown after unlocking, so the lock is not held while the exception propagates. A false
        // remove means the id was not in the set at this point.
        if (!wasReleasedByItself) {
            final String format =
                    "Lock for department id = %s was acquired but released by someone else";
            throw new IllegalStateException(String.format(format, departmentId));
        }
    }


    @NotNull
    private static Guid findRmsDepartmentId(@NotNull final RequestInfo requestInfo) {
        Guid result = null;
        // The first argument that is a replication request or result decides the id; later
        // arguments are not looked at.
        for (final Object obj : requestInfo.getArguments().values()) {
            if (obj instanceof ReplicationRequest) {
                final ReplicationRequest request = (ReplicationRequest)obj;
                final ServerNode serverNode = request.getServerNode();
                result = serverNode.getRmsDepartment().getId();
                break; // got department id
            }

            if (obj instanceof ReplicationResult) {
                final ReplicationResult replicationResult = (ReplicationResult)obj;
                final SourceTargetPair sourceTarget = replicationResult.getSourceTargetPair();
                if (sourceTarget.getTarget().isPushReplicationBrokerNode())
                    throw RestoException.format("Push replication should not be regulated by the semaphore");
                // For a chain-node source the target's department is counted; otherwise the
                // source's department is counted.
                result = sourceTarget.getSource().isChainNode() ?
                        sourceTarget.getTarget().getRmsDepartment().getId() :
                        sourceTarget.getSource().getRmsDepartment().getId();
                break; // got department id
            }
        }

        // Reached when no argument is a replication request or result.
        if (result == null)
            throw new IllegalStateException("Department id was not fetched from service method parameters");

        return result;
    }

    @Override
    public int getPermitsLimit() {
        return RestoServiceLocator.get(RestoProperties.class).getReplicationParallelThreadTotalLimit();
    }

    @Override
    public int availablePermits() {
        rwLock.readLock().lock();
        final int threads;
        try {
            threads = currentlyReplicatedDepartments.size();
        } finally {
            rwLock.readLock().unlock();
        }

        final int limit = getPermitsLimit();

        // Limit minus active departments; for example, limit 5 with 2 active gives 3. The result
        // is negative if the limit is lowered below the number of active departments.
        return limit - threads;
    }

    @Override
    public String toString() {
        return String.format("%s{name=%s}", this.getClass().getSimpleName(), getName());
    }
}
