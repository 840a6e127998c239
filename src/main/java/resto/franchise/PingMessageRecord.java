/*
 * Holds one ping message as a persistent data record: its own id, an optional parent id linking it
 * to another message, a timestamp, a message type, free text, and optional source and target
 * connection groups. All state is set once through the full constructor and read back through
 * getters; the class has no setters, so a record built this way keeps its values.
 */
package resto.franchise;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.franchise.dto.PingMessageType;
import resto.utils.DateUtils;

@DataClass
public class PingMessageRecord {

    @NotNull
    private Guid id;

    @Nullable
    private Guid parentId;

    @NotNull
    private Date date;

    @NotNull
    private PingMessageType messageType;

    private String text;

    @Nullable
    private ConnectionGroup sourceConnectionGroup;

    @Nullable
    private ConnectionGroup targetConnectionGroup;

    /**
     * Leaves every field null, including the ones marked NotNull, so the getters of an instance
     * built this way return null.
     */
    protected PingMessageRecord() {
    }

    public PingMessageRecord(@NotNull Guid id,
                             @Nullable Guid parentId,
                             @NotNull Date date,
                             @NotNull PingMessageType messageType,
                             String text,
                             @Nullable ConnectionGroup sourceConnectionGroup,
                             @Nullable ConnectionGroup targetConnectionGroup) {
        this.id = id;
        this.parentId = parentId;
        // Only the date passes through DateUtils.copyDate; every other argument is stored as
        // given, including text, which has no nullness annotation and may be null.
        this.date = DateUtils.copyDate(date);
        this.messageType = messageType;
        this.text = text;
        this.sourceConnectionGroup = sourceConnectionGroup;
        this.targetConnectionGroup = targetConnectionGroup;
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    @Nullable
    public Guid getParentId() {
        return parentId;
    }

    @NotNull
    public PingMessageType getMessageType() {
        return messageType;
    }

    public String getText() {
        return text;
    }

    @Nullable
    public ConnectionGroup getSourceConnectionGroup() {
        return sourceConnectionGroup;
    }

    @Nullable
    public ConnectionGroup getTargetConnectionGroup() {
        return targetConnectionGroup;
    }

    @NotNull
    public Date getDate() {
        return date;
    }

}
