/*
 * Carries a department's id, revision, code and name, built from a core DepartmentEntity by
 * convert.
 */
package resto.evoservices.uoc.dto;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;

public class DepartmentUocDto extends EntityUocDto {

    @Nullable
    private String code;
    @Nullable
    private String name;

    @Nullable
    public String getCode() {
        return code;
    }

    public void setCode(@Nullable String code) {
        this.code = code;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    /**
     * The code is taken from getDepartmentId. Id and revision go to the EntityUocDto fields, and
     * code and name may be null.
     */
    @NotNull
    public static DepartmentUocDto convert(@NotNull DepartmentEntity department){
        final DepartmentUocDto result = new DepartmentUocDto();
        result.setId(department.getId().toUUID());
        result.setRevision(department.getRevision());
        result.setCode(department.getDepartmentId());
        result.setName(department.getName());
        return result;
    }
}
