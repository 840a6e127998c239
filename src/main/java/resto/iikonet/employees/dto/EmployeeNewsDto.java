/*
 * Turns an Announcement into a display record for one employee news item. The constructor converts
 * the announcement's formatted text to plain text and takes its validity dates and deleted flag.
 * The setters then allow each field to be replaced.
 */
package resto.iikonet.employees.dto;

import java.util.Date;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.front.announcements.Announcement;
import resto.utils.DateUtils;
import resto.utils.RtfUtils;

/**
 * Content : DTO для отображения новости сотрудника в IikoNet.
 */
public class EmployeeNewsDto {

    @NotNull // from constructor
    private UUID id;

    /**
     * Holds plain text derived from the announcement's formatted text, never the formatted text
     * itself.
     */
    @NotNull // from constructor
    private String text;

    @NotNull // from constructor
    private Date dateFrom;

    /**
     * Null when the announcement has no end date.
     */
    @Nullable
    private Date dateTo;

    // новость удалена
    private boolean deleted;

    public EmployeeNewsDto(@NotNull Announcement announcement) {
        this.id = announcement.getId().toUUID();
        // Formatting from getTextFormatted is removed by RtfUtils.toPlainText, so readers of this
        // DTO only ever get plain text.
        this.text = RtfUtils.toPlainText(announcement.getTextFormatted());
        this.dateFrom = announcement.getDateFrom();
        this.dateTo = announcement.getDateTo();
        // Deleted announcements are still converted; nothing here filters them out, and the flag
        // is carried along with the other fields.
        this.deleted = announcement.isDeleted();
    }

    @NotNull
    public UUID getId() {
        return id;
    }

    public void setId(@NotNull UUID id) {
        this.id = id;
    }

    @NotNull
    public String getText() {
        return text;
    }

    public void setText(@NotNull String text) {
        this.text = text;
    }

    @NotNull
    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(@NotNull Date dateFrom) {
        // dateFrom is marked non-null, so callers must pass a date; the value goes through
        // DateUtils.copyDate before it is stored.
        this.dateFrom = DateUtils.copyDate(dateFrom);
    }

    @Nullable
    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(@Nullable Date dateTo) {
        this.dateTo = DateUtils.copyDate(dateTo);
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
