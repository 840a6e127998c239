/*
 * The events metadata for the events API: the groups of event types.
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
 * Root element of the events metadata, with each group written as a repeated group element and no
 * wrapper element around them.
 */
@XmlRootElement(name = "groupsList")
@XmlAccessorType(XmlAccessType.NONE)
public class GroupsList {
    @XmlElement(name = "group")
    @NotNull
    private List<Group> groups = new ArrayList<>();

    /**
     * Returns the live list, so callers may fill it in place instead of calling the setter.
     */
    @NotNull
    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(@NotNull List<Group> groups) {
        this.groups = groups;
    }
}
