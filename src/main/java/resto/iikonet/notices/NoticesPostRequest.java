/*
 * Request body for posting notices. The no-argument constructor and the setter let JSON
 * deserialization fill it, and the list stays null if the body omits it.
 */
package resto.iikonet.notices;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class NoticesPostRequest {

    @JsonProperty(value = "notices")
    private List<NoticeDto> notices;


    public NoticesPostRequest() {
    }

    public NoticesPostRequest(@NotNull List<NoticeDto> notices) {
        this.notices = notices;
    }

    public List<NoticeDto> getNotices() {
        return notices;
    }

    public void setNotices(List<NoticeDto> notices) {
        this.notices = notices;
    }

}
