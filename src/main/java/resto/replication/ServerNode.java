/*
 * Persisted record of one replication participant: either a chain node, which has no department,
 * or an RMS node bound to at most one department. The two states exclude each other: setting a
 * non-null department clears the chain flag, and setChain(true) clears the department first. It
 * also holds the installation id, host, version and model change set. ServerNodeInfo is a light
 * copy of it, with copyFields in each class converting between the two, and the installation id
 * travels as text that parseOldInstallationId turns back into a Guid. The factories give each new
 * node a fresh Guid but do not save it.
 */
package resto.replication;

import com.google.common.base.Function;

import java.util.Objects;
import java.util.SortedSet;

import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.ByValue;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.utils.log4j.RestoLogger;

@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ServerNode extends PersistedEntity {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Returns null for chain nodes, avoiding the exception getRmsDepartment throws for them.
     */
    public static final Function<ServerNode, DepartmentEntity> FUNCTION_RMS_DEPARTMENT = ServerNode::rmsDepartmentOf;


    @Nullable
    private DepartmentEntity rmsDepartment = null;

    /**
     * Defaults to Guid.EMPTY rather than null, matching what parseOldInstallationId returns for an
     * empty string.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid installationId = Guid.EMPTY;

    private boolean chain = false;
    /**
     * Within this class it only changes the toString label.
     */
    private boolean isPushReplicationBrokerNode = false;

    @Nullable
    private String host;

    @Nullable
    private String version;

    @Nullable
    private SortedSet<String> modelChangeSet;


    protected ServerNode() {
    }

    public ServerNode(Guid id) {
        super(id);
    }

    /**
     * Only created, localId and installationId come from the info; department, chain flag, host
     * and version keep their defaults.
     */
    public ServerNode(ServerNodeInfo serverNodeInfo) {
        this(serverNodeInfo.getId());
        copyFields(serverNodeInfo);
    }

    public void copyFields(@org.jetbrains.annotations.NotNull ServerNodeInfo serverNodeInfo) {
        setCreated(serverNodeInfo.getCreated());
        setLocalId(serverNodeInfo.getLocalId());
        // The text form goes through parseOldInstallationId, so non-UUID text is accepted too.
        setInstallationId(parseOldInstallationId(serverNodeInfo.getInstallationId()));
    }

    /**
     * Wraps a fresh ServerNodeInfo snapshot, so later changes to this node do not show in it.
     */
    public @org.jetbrains.annotations.NotNull ByValue<ServerNodeInfo> toByValueInfo() {
        return ByValue.wrap(new ServerNodeInfo(this));
    }

    public Guid getGuid() {
        return getId();
    }

    /**
     * Unlike getRmsDepartment, this returns null for a chain node instead of throwing.
     */
    public
    @Nullable
    DepartmentEntity getSingleDepartmentOrNull() {
        if (isChainNode())
            return null;
        else
            return getRmsDepartment();
    }

    /**
     * A chain node always counts as registered; an RMS node counts only once it has a department.
     */
    public boolean isRegistered() {
        return chain || rmsDepartment != null;
    }

    private static DepartmentEntity rmsDepartmentOf(ServerNode node) {
        return node.isChainNode() ? null : node.getRmsDepartment();
    }

    /**
     * Never returns null; on a chain node the IllegalStateException from getRmsDepartment comes
     * first.
     */
    public @org.jetbrains.annotations.NotNull DepartmentEntity getRmsDepartmentStrict() {
        DepartmentEntity result = getRmsDepartment();
        if (result == null)
            throw new RmsHasNoDepartmentException("This RMS node has no department. Probably RMS is not initialized");
        return result;
    }

    /**
     * @return Department or null if server node is not registered yet
     */
    public
    @Nullable
    DepartmentEntity getRmsDepartment() {
        // Callers must check isChainNode first, since asking a chain node for its department is an
        // error.
        if (chain)
            throw new IllegalStateException("Department is not available for chain node");

        return rmsDepartment;
    }


    /**
     * A null department leaves the chain flag untouched.
     */
    public void setRmsDepartment(@Nullable DepartmentEntity rmsDepartment) {
        updating();
        this.rmsDepartment = rmsDepartment;
        if (rmsDepartment != null)
            chain = false;
        update();
    }

    public void setChain(boolean chain) {
        // The department is cleared before the flag is set; setChain(false) leaves the department
        // as it is.
        if (chain)
            setRmsDepartment(null);

        updating();
        this.chain = chain;
        update();
    }

    public boolean isPushReplicationBrokerNode() {
        return isPushReplicationBrokerNode;
    }

    public void setPushReplicationBrokerNode(boolean pushReplicationBrokerNode) {
        isPushReplicationBrokerNode = pushReplicationBrokerNode;
    }

    /**
     * Looked up by a predefined id through the entity manager; no transaction is opened here.
     */
    public static @org.jetbrains.annotations.NotNull ServerNode getPushReplicationBrokerNode() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.getStrict(ServerNode.class, PredefinedGuids.PUSH_REPLICATION_CURRENT_VERSION_NODE.getId());
    }

    /**
     * Empty text gives Guid.EMPTY and valid UUID text is parsed directly. Any text that
     * Guid.parseUUID rejects with RestoException is mapped through Guid.named instead, and the
     * mapping is logged at debug level.
     */
    public static @org.jetbrains.annotations.NotNull Guid parseOldInstallationId(@org.jetbrains.annotations.NotNull String installationIdString) {
        if (installationIdString.isEmpty())
            return Guid.EMPTY;

        Guid guid;
        try {
            guid = Guid.parseUUID(installationIdString);
        } catch (RestoException e) {
            guid = Guid.named(installationIdString);
            LOG.debug.format("Mapping old installationId to Guid: '%s' -> '%s'", installationIdString, guid);
        }
        return guid;
    }

    public @org.jetbrains.annotations.NotNull Guid getInstallationId() {
        return installationId;
    }

    public void setInstallationId(@org.jetbrains.annotations.NotNull Guid installationId) {
        // Skips the update when the id is unchanged, so an equal value marks nothing as modified.
        if (!Objects.equals(this.installationId, installationId)) {
            updating();
            this.installationId = installationId;
            update();
        }
    }

    public boolean containsDepartment(DepartmentEntity department) {
        // A chain node contains every department, and the short-circuit keeps getRmsDepartment
        // from being called on it.
        return isChainNode() || Objects.equals(getRmsDepartment(), department);
    }

    public boolean isChainNode() {
        return chain;
    }


    /**
     * The node is not saved, so the caller must save it, as the ServerInstance constructor and
     * getCurrentNode do.
     */
    public static ServerNode newRMSNode(@Nullable DepartmentEntity rmsDepartment) {
        ServerNode newNode = new ServerNode(Guid.next());
        newNode.setRmsDepartment(rmsDepartment);
        return newNode;
    }

    public static ServerNode newChainNode() {
        ServerNode newNode = new ServerNode(Guid.next());
        newNode.setChain(true);
        return newNode;
    }

    static ServerNode createCurrentNode() {
        return EditionManager.getInstance().current().isChain() ? newChainNode() : newRMSNode(null);
    }


    @Nullable
    public String getHost() {
        return host;
    }

    public void setHost(@Nullable String host) {
        updating();
        this.host = host;
        update();
    }

    @Nullable
    public String getVersion() {
        return version;
    }

    public void setVersion(@Nullable String version) {
        updating();
        this.version = version;
        update();
    }

    @Nullable
    public SortedSet<String> getModelChangeSet() {
        return modelChangeSet;
    }

    public void setModelChangeSet(@Nullable SortedSet<String> modelChangeSet) {
        updating();
        this.modelChangeSet = modelChangeSet;
        update();
    }


    @Override
    protected String toStringOverride() {
        String nodeName;
        // The broker label takes precedence over the chain and department labels.
        if (isPushReplicationBrokerNode)
            nodeName = "pushReplicationBrokerNode";
        else
            nodeName = chain ? "chain" : rmsDepartment != null ? rmsDepartment.getName() : "Unknown RMS";
        return String.format("%s '%s'", super.toStringOverride(), nodeName);
    }
}
