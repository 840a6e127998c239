/*
 * Holds one name, value and type triple of an event, with the value kept as a string so it
 * marshals as plain text; EventMapper builds these from the source event's attributes.
 */
package resto.api.v1.events.dto;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.utils.DateUtils;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class EventAttribute {
    @XmlElement
    @NotNull
    private String name;

    @XmlElement
    private String value;

    @XmlElement
    private String type;

    /**
     * No-argument constructor needed for JAXB unmarshalling; it leaves all fields null.
     */
    protected EventAttribute() {
    }

    public EventAttribute(@NotNull String name, Object value, String type) {
        this.name = name;
        this.type = type;
        if (value != null) {
            // isAssignableFrom also matches Date subclasses, so those are formatted with
            // DATETIME_ISO_FORMAT too; anything else uses toString, e.g. Integer 5 becomes "5".
            if (Date.class.isAssignableFrom(value.getClass())) {
                this.value = DateUtils.DATETIME_ISO_FORMAT.format(value);
            } else {
                this.value = value.toString();
            }
        } else {
            // A null value is stored as an empty string, so null and "" cannot be told apart
            // afterwards.
            this.value = "";
        }
    }

    @NotNull
    public String getName() {
        return name;
    }

    public void setName(@NotNull String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
