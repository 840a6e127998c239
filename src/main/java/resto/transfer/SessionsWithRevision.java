/*
 * Result of an export of cash sessions: the exported sessions (null when there was nothing to
 * export) and the revision the next export should resume from.
 */
package resto.transfer;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

@DataClass
public class SessionsWithRevision {

    @Nullable
    private List<ExternalCafeSession> sessions;

    private int revision;

    protected SessionsWithRevision() {
    }

    public SessionsWithRevision(@Nullable List<ExternalCafeSession> sessions, int revision) {
        this.sessions = sessions;
        this.revision = revision;
    }

    @Nullable
    public List<ExternalCafeSession> getSessions() {
        return sessions;
    }

    public int getRevision() {
        return revision;
    }
}
