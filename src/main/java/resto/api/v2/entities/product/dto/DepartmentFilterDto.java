/*
 * Departments a product group is visible in: the listed departments, or all but them when
 * excluding is set. Jackson reads and writes the fields directly.
 */
package resto.api.v2.entities.product.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentFilter;

@Getter
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class DepartmentFilterDto {

    @Nullable
    private Set<UUID> departments;

    private boolean excluding;

    public DepartmentFilterDto(@NotNull DepartmentFilter filter) {
        this.departments = filter.getDepartments().stream()
                .map(department -> department.getId().toUUID())
                .collect(Collectors.toSet());
        this.excluding = filter.isExcluding();
    }
}
