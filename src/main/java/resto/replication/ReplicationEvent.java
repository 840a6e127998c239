/*
 * A stored record of one replication exchange between two server nodes: the connection config it
 * ran under, the revision range, the node that started it, how many entities went over, how long
 * the exchange took, and whether it succeeded (with the error when it did not). The replication
 * monitor and the department replication log read these records.
 */
package resto.replication;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.event.RestoEvent;

/**
 * Событие репликации.
 */
@Entity
@Access(AccessType.FIELD)
public class ReplicationEvent extends RestoEvent {

    /**
     * These names must match the persistent field names "source", "target" and "success" used in
     * criteria queries; renaming those fields means changing these strings too.
     */
    public static final Property<ServerNode> SOURCE_NODE = new Property<>("source");
    public static final Property<ServerNode> TARGET_NODE = new Property<>("target");
    public static final Property<Boolean> IS_SUCCESS = new Property<>("success");

    /**
     * Stored as a reference to the config entity through ReferenceEntityType; it may be null,
     * because the constructors accept null.
     */
    @Nullable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private ReplicationConfig replicationConfig;

    /**
     * The revision range comes from a ReplicationResult or is passed in directly; nothing here
     * checks that revisionFrom ≤ revisionTo.
     */
    @Column
    private int revisionFrom;

    @Column
    private int revisionTo;

    /**
     * source and target are set only from the SourceTargetPair in the constructor and have no
     * setters.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private ServerNode source;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private ServerNode target;

    /**
     * Stays null unless setInitiator is called after construction.
     */
    @DefaultNull
    @Nullable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private ServerNode initiator;

    /**
     * Filled after construction through setEntitiesCount, as are exchangeTime, success and error.
     */
    @Column
    private int entitiesCount;

    /**
     * Длительность обмена, мс.
     */
    @Column
    private long exchangeTime;

    /**
     * A new event counts as successful until setSuccess(false) is called.
     */
    @Column
    private boolean success = true;

    /**
     * The column holds up to 4000 characters; setError stores the value as given.
     */
    @DefaultNull
    @Nullable
    @Column(length = 4000)
    private String error;

    /**
     * Used when an event is loaded; the fields are then filled by field access.
     */
    protected ReplicationEvent() {
    }

    public ReplicationEvent(@NotNull Guid id, @NotNull Date date, @Nullable ReplicationConfig replicationConfig,
                            @NotNull ReplicationResult replicationResult, @NotNull SourceTargetPair sourceTargetPair) {
        // Copies only the revision range out of the result. The count, the time, the success flag
        // and the error must be set afterwards through the setters.
        this(id, date, replicationConfig, replicationResult.getRevisionFrom(), replicationResult.getRevisionTo(), sourceTargetPair);
    }

    public ReplicationEvent(@NotNull Guid id, @NotNull Date date, @Nullable ReplicationConfig replicationConfig,
                            int revisionFrom, int revisionTo, @NotNull SourceTargetPair sourceTargetPair) {
        super(id, date);
        this.replicationConfig = replicationConfig;
        this.revisionFrom = revisionFrom;
        this.revisionTo = revisionTo;
        this.source = sourceTargetPair.getSource();
        this.target = sourceTargetPair.getTarget();
    }

    /**
     * Always reports zero items; the number of replicated entities is read through
     * getEntitiesCount.
     */
    @Override
    public int getItemsCount() {
        return 0;
    }

    @Nullable
    public ReplicationConfig getReplicationConfig() {
        return replicationConfig;
    }

    public int getRevisionFrom() {
        return revisionFrom;
    }

    public int getRevisionTo() {
        return revisionTo;
    }

    public ServerNode getSource() {
        return source;
    }

    public ServerNode getTarget() {
        return target;
    }

    @NotNull
    public SourceTargetPair getSourceTargetPair() {
        // Builds a new pair from the stored nodes on every call.
        return new SourceTargetPair(source, target);
    }

    @Nullable
    public ServerNode getInitiator() {
        return initiator;
    }

    public void setInitiator(@Nullable ServerNode initiator) {
        this.initiator = initiator;
    }

    public int getEntitiesCount() {
        return entitiesCount;
    }

    public void setEntitiesCount(int entitiesCount) {
        this.entitiesCount = entitiesCount;
    }

    public long getExchangeTime() {
        return exchangeTime;
    }

    public void setExchangeTime(long exchangeTime) {
        this.exchangeTime = exchangeTime;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Nullable
    public String getError() {
        return error;
    }

    public void setError(@Nullable String error) {
        this.error = error;
    }
}
