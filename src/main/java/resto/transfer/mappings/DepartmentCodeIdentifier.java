/*
 * Identifies a department by its code (departmentId); blank codes give no identifier.
 */
package resto.transfer.mappings;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.chain.corporation.DepartmentEntity;

/**
 * A department is keyed by the value of getDepartmentId. Two keys are equal when the class is
 * exactly the same and the code strings are equal.
 */
public class DepartmentCodeIdentifier extends MappingIdentifier {

    private final String code;

    /**
     * The constructor is protected, and add and the creator call it only with a code that has
     * text.
     */
    protected DepartmentCodeIdentifier(@NotNull String code) {
        this.code = code;
    }

    @NotNull
    public static MappingCreatorEntity getCreatorEntity() {
        // The creator reads getDepartmentId from a DepartmentEntity and returns a key only when it
        // has text. Other entities and blank ids give null, and mappingElement is not consulted.
        return (sourceEntity, mappingElement) -> {
            if (sourceEntity instanceof DepartmentEntity) {
                String code = ((DepartmentEntity) sourceEntity).getDepartmentId();
                return StringUtils.hasText(code) ? new DepartmentCodeIdentifier(code) : null;
            }
            return null;
        };
    }

    /**
     * add("D01") returns key "D01", while add(null) or add("  ") returns null. The code is stored
     * without trimming.
     */
    @Nullable
    public static MappingIdentifier add(@Nullable String code) {
        return StringUtils.hasText(code) ? new DepartmentCodeIdentifier(code) : null;
    }

    @Override
    @NotNull
    public String getKey() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DepartmentCodeIdentifier that = (DepartmentCodeIdentifier) o;
        return Objects.equal(code, that.code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }

    /**
     * Department code D01 prints as [D01].
     */
    @Override
    public String toString() {
        return "[" + code + "]";
    }
}
