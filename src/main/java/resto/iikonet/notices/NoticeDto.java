/*
 * A notice posted by the cloud service: id, message, type (the notice type's name), the dates it
 * was made for and created at, and its importance.
 */
package resto.iikonet.notices;

import java.util.Date;
import java.util.UUID;

public class NoticeDto {
    private UUID id;
    private String message;
    private String type;
    private Date date;
    private Date dateCreated;
    private int importance;

    public UUID getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public Date getDate() {
        return date;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public int getImportance() {
        return importance;
    }
}
