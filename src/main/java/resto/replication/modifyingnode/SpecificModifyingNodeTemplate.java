/*
 * Runs a task so that every entity it saves gets as its last modifying node the node the given
 * function names for the entity's id, instead of this server's node (used when importing
 * replicated data).
 */
package resto.replication.modifyingnode;

import com.google.common.base.Function;

import resto.db.Guid;

public interface SpecificModifyingNodeTemplate {

    void processWith(Runnable task, Function<Guid, Guid> lastModifyNodeFunction);
}
