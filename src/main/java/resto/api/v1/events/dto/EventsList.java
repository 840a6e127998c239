/*
 * A page of the events journal for the events API: the events and, for a journal read up to now,
 * the last revision committed (a client reads on from it). Also the body of events posted to the
 * journal.
 */
package resto.api.v1.events.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "eventsList")
@XmlAccessorType(XmlAccessType.NONE)
public class EventsList {
    @XmlElement
    @Nullable
    private Integer revision;

    @XmlElement(name = "event")
    @NotNull
    private List<Event> events = new ArrayList<>();

    @Nullable
    public Integer getRevision() {
        return revision;
    }

    public void setRevision(@Nullable Integer revision) {
        this.revision = revision;
    }

    @NotNull
    public List<Event> getEvents() {
        return events;
    }

    public void setEvents(@NotNull List<Event> events) {
        this.events = events;
    }
}
