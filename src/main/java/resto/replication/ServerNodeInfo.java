/*
 * Plain snapshot of a ServerNode's id, local id, creation date and installation id, with the id
 * held as formatted text. Its setters assign fields directly, without the updating() and update()
 * bracketing that ServerNode uses.
 */
package resto.replication;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class ServerNodeInfo extends CachedEntity {

    private int localId;
    private Date created;
    /**
     * Defaults to an empty string, which ServerNode.parseOldInstallationId maps back to
     * Guid.EMPTY.
     */
    @NotNull
    private String installationId = "";


    protected ServerNodeInfo() {
    }

    public ServerNodeInfo(Guid id) {
        super(id);
    }

    public ServerNodeInfo(ServerNode serverNode) {
        this(serverNode.getId());
        copyFields(serverNode);
    }

    public void copyFields(@NotNull ServerNode serverNode) {
        setCreated(serverNode.getCreated());
        setLocalId(serverNode.getLocalId());
        // Stored as text, and ServerNode.copyFields parses it back.
        setInstallationId(serverNode.getInstallationId().format());
    }

    @SuppressWarnings("unused")
    public int getItemsCount() {
        return 0;
    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public @NotNull String getInstallationId() {
        return installationId;
    }

    public void setInstallationId(@NotNull String installationId) {
        this.installationId = installationId;
    }

    @Override
    protected String toStringOverride() {
        String nodeName = "Unknown RMS";
        return String.format("%s '%s'", super.toStringOverride(), nodeName);
    }
}
