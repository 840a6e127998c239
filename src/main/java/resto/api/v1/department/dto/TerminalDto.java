/*
 * Represents a terminal as an XML element with its id, name, computer name, anonymous flag, actual
 * group reference and the ids of its restaurant sections. The nested mapper fills a fresh DTO from
 * a Terminal entity in copyForward. Creating a Terminal or copying back throws
 * IllegalStateException, so the mapping runs only from entity to DTO.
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
import resto.db.EntityManager;
import resto.devices.Terminal;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class TerminalDto implements IdName {

    @XmlElement
    private UUID id;
    @XmlElement
    private String name;
    @XmlElement
    private String computerName;
    /**
     * Text "true" or "false" taken from the entity's anonymous flag.
     */
    @XmlElement
    private String anonymous;
    @XmlElement
    private ProductPropertyInfoDto groupInfo;
    /**
     * Marshalled as a restaurantSectionIds wrapper holding one "i" element per UUID. It starts as
     * an empty list, so the getter on a new DTO returns a list rather than null.
     */
    @XmlElementWrapper(name = "restaurantSectionIds")
    @XmlElement(name = "i")
    private List<UUID> restaurantSectionIds = new ArrayList<>();

    public TerminalDto() {

    }

    /**
     * Sets only the four scalar fields, leaving groupInfo null and restaurantSectionIds empty.
     */
    public TerminalDto(UUID id, String name, String computerName, String anonymous) {
        this.id = id;
        this.name = name;
        this.computerName = computerName;
        this.anonymous = anonymous;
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

    public String getComputerName() {
        return computerName;
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    public String getAnonymous() {
        return anonymous;
    }

    public void setAnonymous(String anonymous) {
        this.anonymous = anonymous;
    }

    public ProductPropertyInfoDto getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(ProductPropertyInfoDto groupInfo) {
        this.groupInfo = groupInfo;
    }

    public List<UUID> getRestaurantSectionIds() {
        return restaurantSectionIds;
    }

    public void setRestaurantSectionIds(List<UUID> restaurantSectionIds) {
        this.restaurantSectionIds = restaurantSectionIds;
    }

    public static class TerminalMapper extends AbstractObjectsMapper<Terminal, TerminalDto> {

        private final EntityManager entityManager;

        public TerminalMapper(EntityManager entityManager) {
            this.entityManager = entityManager;
        }

        @NotNull
        @Override
        public Terminal createPrimary() {
            throw new IllegalStateException();
        }

        @NotNull
        @Override
        public TerminalDto createSecondary() {
            return new TerminalDto();
        }

        @Override
        public void copyForward(@NotNull Terminal src, @NotNull TerminalDto dest) {
            dest.id = src.getId().toUUID();
            dest.name = src.getName();
            dest.computerName = src.getComputerName();
            dest.anonymous = String.valueOf(src.isAnonymous());

            // groupInfo is assigned only when the terminal has an actual group. With no group it
            // keeps its previous value, which is null for a DTO from createSecondary.
            Group group = src.getActualGroup();
            if (group != null) {
                dest.groupInfo = new ProductPropertyInfoDto(group);
            }

            // Builds a new list instead of adding to the existing one, so copying twice into the
            // same DTO does not repeat ids. The ids are ordered by DtoComparators.OF_ID, not by
            // the order the entity returns its sections. For example, a terminal bound to two
            // sections yields a two-element list, and one bound to none yields an empty list.
            dest.restaurantSectionIds = src.getRestaurantSections().getRestaurantSections().stream()
                    .map(s -> s.getId().toUUID())
                    .sorted(DtoComparators.OF_ID)
                    .collect(Collectors.toList());
        }

        @Override
        public void copyBackward(@NotNull TerminalDto src, @NotNull Terminal dest) {
            throw new IllegalStateException();
        }
    }
}
