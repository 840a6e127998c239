/*
 * Represents a group as an XML/JSON item with its department id as a string, its service mode, its
 * points of sale and the restaurant sections assigned to it. GroupDtoMapper fills it one way from
 * a Group, handing points of sale to PointOfSaleDto.PointOfSaleMapper and finding sections by
 * scanning all not-deleted RestaurantSection records. Both lists are sorted by name. Creating or
 * writing back a Group is refused with IllegalStateException.
 */
package resto.api.v1.department.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.api.util.AbstractObjectsMapper;
import resto.api.v1.document.dto.product.ProductPropertyInfoDto;
import resto.api.v1.dto.DtoComparators;
import resto.api.v1.dto.IdName;
import resto.config.Group;
import resto.config.RestaurantSection;
import resto.db.EntityManager;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class GroupDto implements IdName {

    @XmlElement
    private UUID id;

    @XmlElement
    private String name;

    /**
     * Stored as a string rather than a UUID; null when the group has no department.
     */
    @XmlElement
    private String departmentId;

    @XmlElement
    private GroupServiceModeDto groupServiceMode;

    /**
     * Both lists start empty, so a DTO built with the no-arg constructor serializes an empty
     * wrapper element instead of omitting the list.
     */
    @XmlElementWrapper(name = "pointOfSaleDtoes")
    @XmlElement(name = "pointOfSaleDto")
    private List<PointOfSaleDto> pointOfSaleDtos = new ArrayList<>();

    @XmlElementWrapper(name = "restaurantSectionInfos")
    @XmlElement(name = "restaurantSectionInfo")
    private List<ProductPropertyInfoDto> restaurantSectionInfos = new ArrayList<>();

    public GroupDto() {}

    /**
     * departmentId must not be null here because it is converted with toString(). The two lists
     * are kept as the caller passes them.
     */
    public GroupDto(UUID id, String name, UUID departmentId, GroupServiceModeDto groupServiceMode,
                    List<PointOfSaleDto> pointOfSaleDtos,
                    List<ProductPropertyInfoDto> restaurantSectionInfos) {
        this.id = id;
        this.name = name;
        this.departmentId = departmentId.toString();
        this.groupServiceMode = groupServiceMode;
        this.pointOfSaleDtos = pointOfSaleDtos;
        this.restaurantSectionInfos = restaurantSectionInfos;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public GroupServiceModeDto getGroupServiceMode() {
        return groupServiceMode;
    }

    public void setGroupServiceMode(GroupServiceModeDto groupServiceMode) {
        this.groupServiceMode = groupServiceMode;
    }

    public List<PointOfSaleDto> getPointOfSaleDtos() {
        return pointOfSaleDtos;
    }

    public void setPointOfSaleDtos(List<PointOfSaleDto> pointOfSaleDtos) {
        this.pointOfSaleDtos = pointOfSaleDtos;
    }

    public List<ProductPropertyInfoDto> getRestaurantSectionInfos() {
        return restaurantSectionInfos;
    }

    public void setRestaurantSectionInfos(List<ProductPropertyInfoDto> restaurantSectionInfos) {
        this.restaurantSectionInfos = restaurantSectionInfos;
    }

    public static class GroupDtoMapper extends AbstractObjectsMapper<Group, GroupDto> {

        private final EntityManager entityManager;

        private final PointOfSaleDto.PointOfSaleMapper pointOfSaleMapper;

        /**
         * The point-of-sale mapper is built once and reused for every group this mapper converts.
         */
        public GroupDtoMapper(EntityManager entityManager) {
            this.entityManager = entityManager;
            this.pointOfSaleMapper = new PointOfSaleDto.PointOfSaleMapper(entityManager);
        }

        @NotNull
        @Override
        public Group createPrimary() {
            throw new IllegalStateException();
        }

        @NotNull
        @Override
        public GroupDto createSecondary() {
            return new GroupDto();
        }

        @Override
        public void copyForward(@NotNull Group src, @NotNull GroupDto dest) {
            dest.id = src.getId().toUUID();
            dest.name = src.getName();
            // A group without a department yields a null departmentId instead of failing on
            // getId().
            dest.departmentId = src.getDepartment() == null ? null : src.getDepartment().getId().toUUID().toString();
            dest.groupServiceMode = GroupServiceModeDto.fromGroupServiceMode(src.getServiceMode());
            // Each point of sale becomes a DTO through pointOfSaleMapper.createSecondary. The DTOs
            // are then sorted by name, so output order does not depend on the order of the
            // entity's collection.
            dest.pointOfSaleDtos = src
                    .getPointsOfSale()
                    .stream()
                    .map(pointOfSaleMapper::createSecondary)
                    .sorted(DtoComparators.BY_NAME)
                    .collect(Collectors.toList());
            // Sections are not read from the group. Instead, every not-deleted RestaurantSection
            // is scanned and kept when its group equals src, so each mapped group costs one pass
            // over all sections. Calling equals on src means sections with no group are simply
            // skipped rather than throwing.
            dest.restaurantSectionInfos = entityManager
                    .getAllNotDeletedCopy(RestaurantSection.class)
                    .stream()
                    .filter(r -> src.equals(r.getGroup()))
                    .map(ProductPropertyInfoDto::new)
                    .sorted(DtoComparators.BY_NAME)
                    .collect(Collectors.toList());
        }

        @Override
        public void copyBackward(@NotNull GroupDto src, @NotNull Group dest) {
            throw new IllegalStateException();
        }
    }
}
