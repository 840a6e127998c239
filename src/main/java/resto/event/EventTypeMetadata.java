/*
 * Describes one event type with a severity and separate lists of mandatory and optional
 * attributes. getCopy produces a new instance whose attribute lists point to objects in a given
 * id-keyed map instead of to the originals.
 */
package resto.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class EventTypeMetadata extends EventMetadata {
    /**
     * EventsMetadata offers a type to a subscription when this value is at least the subscription
     * level's value; it defaults to 0.
     */
    private int severity = 0;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<EventAttributeMetadata> mandatoryAttributes = new ArrayList<EventAttributeMetadata>();
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<EventAttributeMetadata> optionalAttributes = new ArrayList<EventAttributeMetadata>();

    @ConstructorWithoutArgs(publicInSharp = true)
    public EventTypeMetadata() {
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    @org.jetbrains.annotations.NotNull
    public List<EventAttributeMetadata> getOptionalAttributes() {
        return optionalAttributes;
    }

    public void setOptionalAttributes(@org.jetbrains.annotations.NotNull List<EventAttributeMetadata> optionalAttributes) {
        this.optionalAttributes = optionalAttributes;
    }

    @org.jetbrains.annotations.NotNull
    public List<EventAttributeMetadata> getMandatoryAttributes() {
        return mandatoryAttributes;
    }

    public void setMandatoryAttributes(@org.jetbrains.annotations.NotNull List<EventAttributeMetadata> mandatoryAttributes) {
        this.mandatoryAttributes = mandatoryAttributes;
    }

    /**
     * Id, name and severity are copied unchanged. Each attribute list is rebuilt in its own order
     * from attributesSource, and an attribute whose id is not a key there is dropped. For example,
     * mandatory [a, b] with only b in the map gives [b].
     */
    EventTypeMetadata getCopy(@org.jetbrains.annotations.NotNull Map<String, EventAttributeMetadata> attributesSource) {
        EventTypeMetadata result = new EventTypeMetadata();
        result.setId(getId());
        result.setName(getName());
        result.setSeverity(getSeverity());
        result.setMandatoryAttributes(EventsMetadata.getFilteredByIds(mandatoryAttributes, attributesSource));
        result.setOptionalAttributes(EventsMetadata.getFilteredByIds(optionalAttributes, attributesSource));
        return result;
    }
}
