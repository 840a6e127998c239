/*
 * Describes a named group of event types and the attributes the group shares, optionally nested
 * under a parent group. getCopy rebuilds a group against id-keyed maps of attributes, types and
 * groups that were already prepared. The copy then refers only to objects found in those maps.
 */
package resto.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class EventGroupMetadata extends EventMetadata {
    /**
     * Null for a group with no parent; getCopy then leaves the copy's parent null as well.
     */
    private EventGroupMetadata parent;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<EventTypeMetadata> eventTypes = new ArrayList<EventTypeMetadata>();
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<EventAttributeMetadata> commonAttributes = new ArrayList<EventAttributeMetadata>();

    @ConstructorWithoutArgs(publicInSharp = true)
    public EventGroupMetadata() {
    }

    public EventGroupMetadata getParent() {
        return parent;
    }

    public void setParent(EventGroupMetadata parent) {
        this.parent = parent;
    }

    @org.jetbrains.annotations.NotNull
    public List<EventTypeMetadata> getEventTypes() {
        // Returns the stored list itself, so a caller that adds to it changes this group.
        return eventTypes;
    }

    public void setEventTypes(@org.jetbrains.annotations.NotNull List<EventTypeMetadata> eventTypes) {
        this.eventTypes = eventTypes;
    }

    @org.jetbrains.annotations.NotNull
    public List<EventAttributeMetadata> getCommonAttributes() {
        return commonAttributes;
    }

    public void setCommonAttributes(@org.jetbrains.annotations.NotNull List<EventAttributeMetadata> commonAttributes) {
        this.commonAttributes = commonAttributes;
    }

    /**
     * The groupsCopy map is shared across calls. A missing parent is copied recursively and stored
     * under its id before the child links to it, so all children of one parent point to the same
     * parent object.
     */
    EventGroupMetadata getCopy(Map<String, EventAttributeMetadata> attrsCopy, Map<String, EventTypeMetadata> typesCopy, Map<String, EventGroupMetadata> groupsCopy) {
        EventGroupMetadata result = new EventGroupMetadata();
        result.setId(getId());
        result.setName(getName());
        if (parent != null) {
            if (!groupsCopy.containsKey(parent.getId())) {
                EventGroupMetadata parentCopy = parent.getCopy(attrsCopy, typesCopy, groupsCopy);
                groupsCopy.put(parentCopy.getId(), parentCopy);
            }
            result.setParent(groupsCopy.get(parent.getId()));
        }
        // An attribute or type whose id is not a key in attrsCopy or typesCopy disappears from the
        // copy.
        result.setCommonAttributes(EventsMetadata.getFilteredByIds(commonAttributes, attrsCopy));
        result.setEventTypes(EventsMetadata.getFilteredByIds(eventTypes, typesCopy));
        return result;
    }
}
