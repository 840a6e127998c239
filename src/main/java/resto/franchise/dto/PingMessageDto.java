/*
 * Builds a message that is written as a ping XML root element. Each new instance takes a random id
 * and the current time when it is created. The caller then sets the type, the text, an optional
 * parent id and optional source and target connection ids through setters. toString reports every
 * field except dateTime.
 */
package resto.franchise.dto;

import com.google.common.base.MoreObjects;

import java.util.Date;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "ping")
@XmlAccessorType(XmlAccessType.FIELD)
public class PingMessageDto {

    /**
     * id has no setter, so it keeps the random value from construction. When a message is read
     * from XML, JAXB writes the field directly and the received id replaces it.
     */
    @NotNull
    private UUID id = UUID.randomUUID();

    @Nullable
    private UUID parentId;

    /**
     * Set from the clock at construction and never changed by the code shown; unmarshalling
     * overwrites it when the XML carries a value.
     */
    private Date dateTime = new Date();

    private PingMessageType messageType;

    private String messageText;

    @Nullable
    private UUID sourceConnectionId;

    @Nullable
    private UUID targetConnectionId;

    @NotNull
    public UUID getId() {
        return id;
    }

    @Nullable
    public UUID getParentId() {
        return parentId;
    }

    /**
     * A null clears the link.
     */
    public void setParentId(@Nullable UUID parentId) {
        this.parentId = parentId;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public PingMessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(PingMessageType messageType) {
        this.messageType = messageType;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    @Nullable
    public UUID getSourceConnectionId() {
        return sourceConnectionId;
    }

    public void setSourceConnectionId(@Nullable UUID sourceConnectionId) {
        this.sourceConnectionId = sourceConnectionId;
    }

    @Nullable
    public UUID getTargetConnectionId() {
        return targetConnectionId;
    }

    public void setTargetConnectionId(@Nullable UUID targetConnectionId) {
        this.targetConnectionId = targetConnectionId;
    }

    @Override
    public String toString() {
        // dateTime is left out of this text, so two messages that differ only in time print the
        // same.
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("parentId", parentId)
                .add("messageType", messageType)
                .add("messageText", messageText)
                .add("sourceConnectionId", sourceConnectionId)
                .add("targetConnectionId", targetConnectionId)
                .toString();
    }
}
