/*
 * Holds the server-level data shared by the server UOC transfer objects: fingerprints, a version
 * string, a revision counter, a force-import flag and four optional collections of users, executed
 * scripts, change-set keys and password hashes. It is abstract and has no behavior beyond plain
 * accessors. Subclasses such as ChainUocDto add their own payload and read these values back
 * through the getters. Every setter stores the given reference as it is, so a list, set or map
 * passed in stays shared with the caller.
 */
package resto.evoservices.uoc.dto;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import resto.evoservices.uoc.ServerFingerPrintsDto;
import resto.replication.ExecutedScriptDto;

public abstract class BaseServerUocDto {

    private ServerFingerPrintsDto serverFingerPrints;

    private String version;

    @Nullable
    private String iikoUid;

    /**
     * Held as a long, unlike the int revision kept by DeliveryTerminalUocDto.
     */
    private long revision;
    private boolean forceImport;
    /**
     * The nullable collections stay null until set, and null is kept apart from an empty
     * collection, so readers must check for null before iterating.
     */
    @Nullable
    private List<UserUocDto> users;
    @Nullable
    private List<ExecutedScriptDto> executedScripts;
    @Nullable
    private Set<String> serverChangeSet;
    @Nullable
    private Map<String,String> passwordHashes;

    public ServerFingerPrintsDto getServerFingerPrints() {
        return serverFingerPrints;
    }

    public void setServerFingerPrints(ServerFingerPrintsDto serverFingerPrints) {
        this.serverFingerPrints = serverFingerPrints;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Nullable
    public String getIikoUid() {
        return iikoUid;
    }

    public void setIikoUid(@Nullable String iikoUid) {
        this.iikoUid = iikoUid;
    }

    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public boolean isForceImport() {
        return forceImport;
    }

    public void setForceImport(boolean forceImport) {
        this.forceImport = forceImport;
    }

    @Nullable
    public List<UserUocDto> getUsers() {
        return users;
    }

    public void setUsers(@Nullable List<UserUocDto> users) {
        this.users = users;
    }

    @Nullable
    public List<ExecutedScriptDto> getExecutedScripts() {
        return executedScripts;
    }

    public void setExecutedScripts(@Nullable List<ExecutedScriptDto> executedScripts) {
        this.executedScripts = executedScripts;
    }

    @Nullable
    public Set<String> getServerChangeSet() {
        return serverChangeSet;
    }

    public void setServerChangeSet(@Nullable Set<String> serverChangeSet) {
        this.serverChangeSet = serverChangeSet;
    }

    @Nullable
    public Map<String,String> getPasswordHashes() {
        return passwordHashes;
    }

    public void setPasswordHashes(@Nullable Map<String,String> passwordHashes) {
        this.passwordHashes = passwordHashes;
    }

}
