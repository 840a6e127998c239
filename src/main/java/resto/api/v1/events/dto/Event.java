/*
 * Carries one user event out through the API as JAXB-bound data: EventMapper fills it from a
 * UserEvent, and the marshaller reads only the annotated fields, writing each attribute as a
 * repeated attribute element.
 */
package resto.api.v1.events.dto;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.DateUtils;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class Event {
    @XmlElement
    @Nullable
    private UUID id;

    @XmlElement
    @NotNull
    private Date date;

    @XmlElement
    private String type;

    @XmlElement
    private String departmentId;

    /**
     * With no wrapper element, each list item is marshalled as its own attribute element.
     */
    @XmlElement(name = "attribute")
    private List<EventAttribute> attributes;

    @Nullable
    public UUID getId() {
        return id;
    }

    public void setId(@Nullable UUID id) {
        this.id = id;
    }

    @NotNull
    public Date getDate() {
        // Both the getter and the setter pass the value through DateUtils.copyDate rather than
        // returning the field or storing the argument directly.
        return DateUtils.copyDate(date);
    }

    public void setDate(@NotNull Date date) {
        this.date = DateUtils.copyDate(date);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public List<EventAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<EventAttribute> attributes) {
        this.attributes = attributes;
    }
}
