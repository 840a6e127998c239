/*
 * The cash sessions of a period for the events API.
 */
package resto.api.v1.events.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

/**
 * Root element that lists cash sessions, each written as a repeated session element directly under
 * the root.
 */
@XmlRootElement(name = "sessionInfoList")
@XmlAccessorType(XmlAccessType.NONE)
public class SessionInfoList {
    @XmlElement(name = "session")
    @NotNull
    private List<SessionInfo> sessions = new ArrayList<>();

    /**
     * The list starts empty, so a period with no sessions still yields the root element with no
     * children; additions to the returned list are written out.
     */
    @NotNull
    public List<SessionInfo> getSessions() {
        return sessions;
    }

    public void setSessions(@NotNull List<SessionInfo> sessions) {
        this.sessions = sessions;
    }
}
