/*
 * Body of an events API request that narrows the journal or its metadata: the event type ids to
 * return and, optionally, the order numbers the events must refer to.
 */
package resto.api.v1.events.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "eventsRequestData")
@XmlAccessorType(XmlAccessType.NONE)
public class EventsRequestData {
    @XmlElementWrapper(name = "events")
    @XmlElement(name = "event")
    @NotNull
    private List<String> events = new ArrayList<>();

    @XmlElementWrapper(name = "orderNums")
    @XmlElement(name = "orderNum")
    @Nullable
    private List<String> orderNums;

    @NotNull
    public List<String> getEventIds() {
        return events;
    }

    public void setEvents(@NotNull List<String> events) {
        this.events = events;
    }

    @Nullable
    public List<String> getOrderNums() {
        return orderNums;
    }
}
