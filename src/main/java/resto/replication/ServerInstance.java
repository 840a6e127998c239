/*
 * Holds this server's replication identity as a single persisted record: its own node, an optional
 * chain node, and a per-department table of nodes. In the chain edition getCurrentNode hands back
 * the chain node, creating and saving one on first use, while an RMS edition gets the node made in
 * the constructor. Every setter brackets its field change with updating() and update(), and
 * setDepartmentNode with a null node moves the removed node into a second map so
 * getDepartmentNodeLast can still find it. getCurrent reads the record inside a transaction, while
 * getCurrentUnsafe relies on the caller's transaction.
 */
package resto.replication;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.UUID;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoProperties;
import resto.brand.out.BrandInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.OldName;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.generated.RestoServerErrors;
import resto.replication.dao.ReplicationDao;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@SuppressWarnings({"UnusedDeclaration", "ClassWithoutConstructor"})
public class ServerInstance extends PersistedEntity {

    // Read by getChainNode, which throws for an unregistered RMS, and by isWellFormed and
    // isStandaloneRms.
    @OldName("regitered")
    @Updatable
    private boolean registered = false;


    /**
     * Нода этого (текущего) инстанца сервера.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ServerNode currentNode;


    // Stays null on a standalone RMS; in the chain edition getCurrentNode fills it on first call.
    @SuppressWarnings("NullableProblems")
    @DefaultNull
    @Nullable
    private ServerNode chainNode;

    // Active department-to-node bindings; only these feed buildInstallationIdRmsMap.
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<DepartmentEntity, ServerNode> departmentToNode = Maps.newHashMap();
    // Keeps the node most recently unbound from each department; entries here are never removed,
    // so lookups consult departmentToNode first.
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<DepartmentEntity, ServerNode> departmentToNodeLast = Maps.newHashMap();

    // Leaves currentNode null; in the chain edition getCurrentNode then falls through to the chain
    // node.
    protected ServerInstance() {
    }

    // The node is created and saved at once, as a chain node or an RMS node depending on the
    // edition, so currentNode is set from the start.
    public ServerInstance(Guid id) {
        super(id);
        currentNode = ServerNode.createCurrentNode();
        currentNode.save();
    }

    // Reads currentNode directly rather than through getCurrentNode, and never returns null: a
    // chain node or a missing department both end in RmsHasNoDepartmentException.
    public @org.jetbrains.annotations.NotNull DepartmentEntity getRmsDepartment() {
        if (currentNode.isChainNode())
            throw new RmsHasNoDepartmentException("Chain cannot have department");
        DepartmentEntity rmsDepartment = currentNode.getRmsDepartment();
        if (rmsDepartment == null)
            throw new RmsHasNoDepartmentException("This RMS node has no department. Probably RMS is not initialized");
        return rmsDepartment;
    }

    public void setDepartment(DepartmentEntity department) {
        ServerNode node = getCurrentNode();
        if (node.isChainNode())
            throw Exceptions.illegalState("Chain node cannot be activated");
        // Rebinding to a different department is refused once bound: a node bound to A rejects B
        // with an error naming A, while A again, or any department on an unbound node, passes.
        if (node.isRegistered() && node.getRmsDepartment() != null && !node.getRmsDepartment().equals(department))
            throw DisplayableException.error(RestoServerErrors.Replication_this_node_is_already_registered_as_another_department,
                    BrandInfo.SERVER_INSTANCE, node.getRmsDepartment().getName());
        node.setRmsDepartment(department);
    }

    /**
     * @return Текущая RMS нода или единственная Chain нода.
     */
    public ServerNode getCurrentNode() {
        // Example: chain edition with an RMS currentNode returns chainNode, creating it if needed;
        // RMS edition always returns currentNode.
        if (EditionManager.getInstance().current().isChain() && (currentNode == null || !currentNode.isChainNode())) {
            if (chainNode == null) {
                ServerNode newChainNode = ServerNode.newChainNode();
                newChainNode.save();
                // setChainNode records the new node, so later calls return this same node instead
                // of creating another.
                setChainNode(newChainNode);
            }
            return chainNode;
        }
        return currentNode;
    }

    // Skips the edition check, so in the chain edition this may be an RMS node.
    public ServerNode getOriginalCurrentNode() {
        return currentNode;
    }

    public
    @Nullable
    ServerNode getChainNode() {
        // getCurrentNode may create and save a chain node as a side effect; a registered RMS can
        // still get null here.
        if (getCurrentNode().isChainNode()) {
            return getCurrentNode();
        }

        if (!registered)
            throw Exceptions.illegalState("This RMS node is not registered");

        return chainNode;
    }

    public void setChainNode(@Nullable ServerNode chainNode) {
        updating();
        this.chainNode = chainNode;
        update();
    }

    public void setCurrentNode(ServerNode currentNode) {
        updating();
        this.currentNode = currentNode;
        update();
    }


    // Ignores this instance's fields and reads the chain connection settings held by
    // ReplicationDao.
    @Deprecated
    public @Nullable
    RemoteServerSettings getServerSettings() {
        return RestoServiceLocator.get(ReplicationDao.class).getChainConnectionSettings().getRemoteServerSettings();
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        updating();
        this.registered = registered;
        update();
    }

    // A non-null node is also bound to the department, which clears its chain flag, and it
    // replaces any earlier active node without archiving it. A null node archives the removed one:
    // with A→n1, calling (A, null) leaves A only in departmentToNodeLast, so
    // getDepartmentNodeLast(A) still gives n1.
    public void setDepartmentNode(@org.jetbrains.annotations.NotNull DepartmentEntity departmentEntity, @Nullable ServerNode serverNode) {
        updating();
        if (serverNode != null) {
            serverNode.setRmsDepartment(departmentEntity);
            departmentToNode.put(departmentEntity, serverNode);
        } else {
            ServerNode previous = departmentToNode.remove(departmentEntity);
            if (previous != null) {
                departmentToNodeLast.put(departmentEntity, previous);
            }
        }
        update();
    }

    public
    @Nullable
    ServerNode getDepartmentNode(DepartmentEntity departmentEntity) {
        return departmentToNode.get(departmentEntity);
    }

    public
    @Nullable
    ServerNode getDepartmentNodeLast(DepartmentEntity departmentEntity) {
        // The active binding wins; the archived one is used only when none is active.
        return CollectionsUtil.firstNotNull(
                departmentToNode.get(departmentEntity),
                departmentToNodeLast.get(departmentEntity)
        );
    }

    // Empty outside the chain edition. Keys are formatted installation ids and values are
    // department ids; two nodes sharing an installation id keep only the one iterated last.
    public @org.jetbrains.annotations.NotNull
    Map<String, UUID> buildInstallationIdRmsMap() {
        if (!isChain())
            return Maps.newHashMap();

        Map<String, UUID> result = Maps.newHashMap();
        for (Map.Entry<DepartmentEntity, ServerNode> entry : departmentToNode.entrySet()) {
            DepartmentEntity rms = entry.getKey();
            ServerNode rmsNode = entry.getValue();
            result.put(rmsNode.getInstallationId().format(), Guid.toUUID(rms.getId()));
        }
        return result;
    }

    public static boolean isChain() {
        return EditionManager.getInstance().current().isChain();
    }

    // callTransacted wraps the singleton lookup, so the caller needs no open transaction.
    public static ServerInstance getCurrent() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.callTransacted(
                () -> em.getSingleton(ServerInstance.class)
        );
    }

    /**
     * Get current server instance <b>WITHOUT OPENING TRANSACTION</b> for caller.
     *
     * @return current server instance
     */
    public static ServerInstance getCurrentUnsafe() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.getSingleton(ServerInstance.class);
    }

    // True outside replication (chain edition, or replication not effectively enabled). Otherwise
    // the RMS must be registered and have a chain node; registration is checked first, so
    // getChainNode does not throw here.
    public boolean isWellFormed() {
        if (isChain())
            return true;

        if (!RestoServiceLocator.get(RestoProperties.class).isEffectivelyEnableReplication())
            return true;

        if (!isRegistered())
            return false;

        return getChainNode() != null;
    }


    public boolean isReplicatingRMS() {
        // Reads the field directly, so the registered flag plays no part here.
        return !isChain() && chainNode != null;
    }

    public boolean isStandaloneRms() {
        // All three must hold; a registered RMS without a chain node is neither standalone nor
        // replicating.
        return !isChain() && chainNode == null && !registered;
    }
}
