/*
 * Store specification of an assembly chart or chart item for XML and JSON: the ids of the listed
 * departments and the inverse flag (true: every department except the listed ones). from and to
 * convert to and from the store entity's StoreSpecification; a null stays null both ways.
 */
package resto.api.v2.assemblyCharts.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.v1.helper.EntityResolverHelper;
import resto.back.store.SetPredicate;
import resto.back.store.StoreSpecification;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;

@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class StoreSpecificationDto {

    @XmlElement(name = "department")
    @NotNull
    private final List<UUID> departments;

    @XmlElement
    private final boolean inverse;

    @ConstructorWithoutArgs
    protected StoreSpecificationDto() {
        departments = null;
        inverse = false;
    }

    public StoreSpecificationDto(@NotNull List<UUID> departments, boolean inverse) {
        this.departments = departments;
        this.inverse = inverse;
    }

    @Contract("null -> null; !null -> !null")
    @Nullable
    public static StoreSpecificationDto from(@Nullable StoreSpecification storeSpecification) {
        if (storeSpecification == null) {
            return null;
        }
        SetPredicate<DepartmentEntity> predicate = storeSpecification.getPredicate();
        return new StoreSpecificationDto(
                predicate.getSet().stream().map(department -> department.getId().toUUID()).collect(Collectors.toList()),
                predicate.isInverse());
    }

    /**
     * Resolves the departments by id; an unknown id fails the request.
     */
    @Contract("null -> null; !null -> !null")
    @Nullable
    public static StoreSpecification to(@Nullable StoreSpecificationDto dto) {
        if (dto == null) {
            return null;
        }
        return new StoreSpecification(EntityResolverHelper.resolveDepartmentSetByIds(dto.departments), dto.inverse);
    }
}
