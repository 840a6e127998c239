/*
 * Records the last access of a host: when it happened, the IP address, module, launcher and user
 * login. The access time is kept in a Date field but is set and read as a LocalDateTime, converted
 * through DateUtils in each direction.
 */
package resto.licensing;

import java.time.LocalDateTime;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.utils.DateUtils;

@DataClass(convert = false)
public class HostAccessInfo {
    private Date lastAccess;
    private String ipAddress;
    private Integer moduleId;
    private String launcherId;
    private String userLogin;

    @NotNull
    public LocalDateTime getLastAccess() {
        // Expects setLastAccess to have run first; the assert checks for a null conversion result
        // only when assertions are enabled.
        LocalDateTime lastAccess = DateUtils.toLocalDateTime(this.lastAccess);
        assert lastAccess != null;
        return lastAccess;
    }

    public void setLastAccess(@NotNull LocalDateTime lastAccess) {
        // Each call replaces the stored Date with a fresh conversion of the given value.
        this.lastAccess = DateUtils.toDate(lastAccess);
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Integer getModuleId() {
        return moduleId;
    }

    public void setModuleId(Integer moduleId) {
        this.moduleId = moduleId;
    }

    @Nullable
    public String getLauncherId() {
        return launcherId;
    }

    public void setLauncherId(@Nullable String launcherId) {
        this.launcherId = launcherId;
    }

    @Nullable
    public String getUserLogin() {
        return userLogin;
    }

    public void setUserLogin(@Nullable String userLogin) {
        this.userLogin = userLogin;
    }
}
