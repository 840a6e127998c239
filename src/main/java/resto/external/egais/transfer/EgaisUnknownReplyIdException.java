/*
 * Thrown when a message from the UTM answers a reply id that no sent document has. It keeps the
 * FSRAR id of the UTM and the reply id.
 */
package resto.external.egais.transfer;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;

public class EgaisUnknownReplyIdException extends RestoException {

    @Nullable
    private final String sourceRarId;
    @Nullable
    private final String replyId;

    public EgaisUnknownReplyIdException(@Nullable String sourceRarId, @Nullable String replyId, @Nullable Throwable cause) {
        super(String.format("No document found for replyId = %s, utm %s", replyId, sourceRarId), cause);
        this.sourceRarId = sourceRarId;
        this.replyId = replyId;
    }

    @Nullable
    public String getSourceRarId() {
        return sourceRarId;
    }

    @Nullable
    public String getReplyId() {
        return replyId;
    }
}
