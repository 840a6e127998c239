/*
 * Carries one announcement in the shape used for transfer: a string key for the announcement, its
 * period (dateFrom, and dateTo, which may be null), display flags, and external key strings for
 * departments, roles and users. ExternalAnnouncementAdapter fills it from an Announcement in
 * toExternal and reads it back in toInternal.
 */
package resto.transfer.employees;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.utils.DateUtils;

@DataClass
public class ExternalAnnouncement {

    /**
     * External key; when null or blank, toInternal builds a new Announcement and records no
     * mapping for it.
     */
    private String id;

    private boolean deleted;

    @NotNull
    private Date dateFrom;

    @Nullable
    private Date dateTo;

    private int priority;

    private boolean visibleInFront;

    private boolean visibleInOffice;

    /**
     * On import, null and an empty list have the same effect: no departments, then the non-chain
     * fallback to the server department.
     */
    private List<String> departments;

    /**
     * On import, null leaves the announcement's roles as they were, while an empty list clears
     * them; users behaves the same way.
     */
    private List<String> roles;

    private List<String> users;

    private String textFormatted;

    /**
     * Mapped to and from the dateVisible property of the announcement.
     */
    private boolean showTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @NotNull
    public Date getDateFrom() {
        // Returns the stored reference as it is; only the setter routes the value through
        // DateUtils.
        return dateFrom;
    }

    public void setDateFrom(@NotNull Date dateFrom) {
        this.dateFrom = DateUtils.copyDateNotNull(dateFrom);
    }

    @Nullable
    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(@Nullable Date dateTo) {
        this.dateTo = DateUtils.copyDate(dateTo);
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isVisibleInFront() {
        return visibleInFront;
    }

    public void setVisibleInFront(boolean visibleInFront) {
        this.visibleInFront = visibleInFront;
    }

    public boolean isVisibleInOffice() {
        return visibleInOffice;
    }

    public void setVisibleInOffice(boolean visibleInOffice) {
        this.visibleInOffice = visibleInOffice;
    }

    public List<String> getDepartments() {
        return departments;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show through this object;
     * the roles and users setters do the same.
     */
    public void setDepartments(List<String> departments) {
        this.departments = departments;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public List<String> getUsers() {
        return users;
    }

    public void setUsers(List<String> users) {
        this.users = users;
    }

    public String getTextFormatted() {
        return textFormatted;
    }

    public void setTextFormatted(String textFormatted) {
        this.textFormatted = textFormatted;
    }

    public boolean isShowTime() {
        return showTime;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }
}
