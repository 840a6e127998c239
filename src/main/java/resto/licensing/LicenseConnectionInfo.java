/*
 * Records one license connection: the module, the last access time, the host, the terminal and the
 * user, all set once in the constructor and read back through getters. DISPLAY_COMPARATOR orders
 * records for display, first by module id and then by last access, oldest first.
 */
package resto.licensing;

import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.Objects;

public class LicenseConnectionInfo {

    /**
     * Nulls sort first at both levels, so records with an unknown module or access time lead their
     * group. Records equal on both keys compare as 0 whatever their host or user. For example,
     * module 1 at 10:00 comes before module 1 at 11:00, which comes before module 2.
     */
    public static final Comparator<LicenseConnectionInfo> DISPLAY_COMPARATOR = new Comparator<LicenseConnectionInfo>() {
        @Override
        public int compare(LicenseConnectionInfo o1, LicenseConnectionInfo o2) {

            // Категория, к которой принадлежит коннект
            int r = Objects.compare(o1.moduleId, o2.moduleId, Comparator.nullsFirst(Comparator.naturalOrder()));
            if(r != 0) {
                return r;
            }

            // Время последнего коннекта (первым отображается самое старое)
            r = Objects.compare(o1.lastAccess, o2.lastAccess, Comparator.nullsFirst(Comparator.naturalOrder()));
            return r;
        }
    };

    /**
     * поставьте умолчальное значение, если не известно
     */
    private final Integer moduleId;

    /**
     * поставьте умолчальное значение, если не известно
     */
    private final String moduleName;

    /**
     * поставьте умолчальное значение, если не известно
     */
    private final String moduleDisplayName;

    /**
     * No default is suggested for this field; a null value is accepted by the comparator and sorts
     * first.
     */
    private final LocalDateTime lastAccess;

    /**
     * поставьте умолчальное значение, если не известно
     */
    private final String hostAddress;

    /**
     * поставьте умолчальное значение, если не известно
     */
    private final String hostName;

    /**
     * поставьте умолчальное значение, если не известно
     */
    private final String terminalId;

    /**
     * поставьте умолчальное значение, если не известно
     */
    private final String terminalName;

    /**
     * поставьте умолчальное значение, если не известно
     */
    private final String userLogin;

    /**
     * Stores the arguments without checks, so nulls pass straight through to the getters.
     */
    public LicenseConnectionInfo(Integer moduleId, String moduleName, String moduleDisplayName, LocalDateTime lastAccess, String hostAddress, String hostName, String terminalId, String terminalName, String userLogin) {
        this.moduleId = moduleId;
        this.moduleName = moduleName;
        this.moduleDisplayName = moduleDisplayName;
        this.lastAccess = lastAccess;
        this.hostAddress = hostAddress;
        this.hostName = hostName;
        this.terminalId = terminalId;
        this.terminalName = terminalName;
        this.userLogin = userLogin;
    }

    public Integer getModuleId() {
        return moduleId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getModuleDisplayName() {
        return moduleDisplayName;
    }

    public LocalDateTime getLastAccess() {
        return lastAccess;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public String getHostName() {
        return hostName;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public String getUserLogin() {
        return userLogin;
    }
}
