/*
 * Pairs each OfficialEmployeeRole with an API constant, and finds the constant for a given role
 * through a map indexed by each constant's wrapped role.
 */
package resto.api.v1.department.dto;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.OfficialEmployeeRole;

public enum OfficialEmployeeRoleDto {
    ACCOUNTANT(OfficialEmployeeRole.ACCOUNTANT),
    LEADER(OfficialEmployeeRole.LEADER),
    TECHNOLOGIST(OfficialEmployeeRole.TECHNOLOGIST),
    WORKS_MANAGER(OfficialEmployeeRole.WORKS_MANAGER);

    private OfficialEmployeeRole officialEmployeeRole;

    OfficialEmployeeRoleDto(OfficialEmployeeRole officialEmployeeRole) {
        this.officialEmployeeRole = officialEmployeeRole;
    }

    public OfficialEmployeeRole getOfficialEmployeeRole() {
        return officialEmployeeRole;
    }

    /**
     * Built after all constants exist, since enum constants initialize before other static fields.
     * uniqueIndex rejects two constants that wrap the same role, so class loading fails instead of
     * one constant being dropped.
     */
    private static final Map<OfficialEmployeeRole, OfficialEmployeeRoleDto> ID_MAP = Maps.uniqueIndex(
            Arrays.asList(OfficialEmployeeRoleDto.values()),
            OfficialEmployeeRoleDto::getOfficialEmployeeRole);

    @NotNull
    public static OfficialEmployeeRoleDto fromOfficialEmployeeRole(@NotNull OfficialEmployeeRole role) {
        // A single immutable-map lookup keyed by the role, with no scan over values().
        return ID_MAP.get(role);
    }
}
