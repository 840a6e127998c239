/*
 * A group of event types in the events metadata: its id, localized name and types.
 */
package resto.api.v1.events.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;

/**
 * Holds one event group for JAXB, which binds the three fields directly. Each type is written as a
 * repeated type element with no wrapper element around the set.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class Group {
    @XmlElement
    private String id;

    @XmlElement
    private String name;

    @XmlElement(name = "type")
    @NotNull
    private List<Type> types = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the live list, so additions made by a caller appear in the output; it starts out
     * empty rather than null.
     */
    @NotNull
    public List<Type> getTypes() {
        return types;
    }

    /**
     * Replaces the list by reference without copying; GroupsMetadataLoader passes a newly
     * collected list here.
     */
    public void setTypes(@NotNull List<Type> types) {
        this.types = types;
    }
}
