/*
 * Describes one attribute an event type may carry (declared as a bean in /spring/events.xml). Its
 * name is replaced during localization; getCopy gives the copy that localization works on.
 */
package resto.event;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class EventAttributeMetadata extends EventMetadata {

    @ConstructorWithoutArgs(publicInSharp = true)
    public EventAttributeMetadata() {
    }

    EventAttributeMetadata getCopy() {
        EventAttributeMetadata result = new EventAttributeMetadata();
        result.setId(getId());
        result.setName(getName());
        return result;
    }
}
