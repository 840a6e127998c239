/*
 * Who sees an announcement and where: its priority (lower comes first), the departments, users and
 * roles it is meant for (null means no restriction), whether it shows in the front and in the
 * back office, whether its dates are shown, and whether it is replicated to other servers. Stored
 * as XML in one column of the announcement.
 */
package resto.front.announcements;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClassEntityField;
import resto.front.Role;
import resto.front.User;

@DataClassEntityField
public class AnnouncementProperties {

    /** Read by Announcement.DISPLAY_ORDER. */
    int priority;

    @Nullable
    private Set<DepartmentEntity> departments;
    @Nullable
    private Set<User> users;
    @Nullable
    private Set<Role> roles;

    private boolean visibleInFront = true;
    private boolean visibleInOffice = true;
    private boolean dateVisible = true;
    private boolean replicatable = true;

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Nullable
    public Set<DepartmentEntity> getDepartments() {
        return departments;
    }

    public void setDepartments(@Nullable Set<DepartmentEntity> departments) {
        this.departments = departments;
    }

    @Nullable
    public Set<User> getUsers() {
        return users;
    }

    public void setUsers(@Nullable Set<User> users) {
        this.users = users;
    }

    @Nullable
    public Set<Role> getRoles() {
        return roles;
    }

    public void setRoles(@Nullable Set<Role> roles) {
        this.roles = roles;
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

    public boolean isDateVisible() {
        return dateVisible;
    }

    public void setDateVisible(boolean dateVisible) {
        this.dateVisible = dateVisible;
    }

    public boolean isReplicatable() {
        return replicatable;
    }

    public void setReplicatable(boolean replicatable) {
        this.replicatable = replicatable;
    }
}
