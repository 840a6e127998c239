/*
 * Carries a waiter team across the API as an XML-bound record and converts it to and from the
 * WaiterTeam entity. WaiterTeamMapper builds entities in the current node's RMS department, taking
 * the id from the record or generating a new one, and copies only code, name and the deleted flag
 * back onto the entity. copyForward fills every record field, including the department id. Many
 * wraps a collection as a list of waiterTeam elements, and ALPHABETICAL orders records by name,
 * then code.
 */
package resto.api.v1.employees.dto;

import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.util.AbstractObjectsMapper;
import resto.api.v1.dto.IdName;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.front.waiterteam.WaiterTeam;
import resto.replication.ServerInstance;

@XmlRootElement(name = WaiterTeamDto.XML_ROOT_ELEMENT_NAME)
@XmlAccessorType(XmlAccessType.NONE)
public class WaiterTeamDto implements IdName {
    static final String XML_ROOT_ELEMENT_NAME = "waiterTeam";

    @XmlElement
    @Nullable
    private UUID id = null;

    @XmlElement
    @Nullable
    private String code = null;

    @XmlElement(required = true)
    @NotNull
    private String name = null;

    @XmlElement
    @Nullable
    private UUID departmentId = null;

    /**
     * A primitive, so it is false when the element is absent from the input.
     */
    @XmlElement
    private boolean deleted;

    public WaiterTeamDto() {
        // при десериализации что брать?
    }

    /**
     * deleted is not a parameter and stays false until setDeleted or the mapper sets it.
     */
    public WaiterTeamDto(@NotNull UUID id, @Nullable String code, @NotNull String name, @Nullable UUID departmentId) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.departmentId = departmentId;
    }

    @Override
    @Nullable
    public UUID getId() {
        return id;
    }

    public void setId(@NotNull UUID id) {
        this.id = id;
    }

    @Nullable
    public String getCode() {
        return code;
    }

    public void setCode(@Nullable String code) {
        this.code = code;
    }

    @Override
    @NotNull
    public String getName() {
        return name;
    }

    public void setName(@NotNull String name) {
        this.name = name;
    }

    public @Nullable UUID getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(@Nullable UUID departmentId) {
        this.departmentId = departmentId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WaiterTeamDto that = (WaiterTeamDto) o;
        // Compares all five bound fields; name and the nullable fields go through Objects.equals.
        return deleted == that.deleted && Objects.equals(id, that.id) && Objects.equals(code, that.code) && Objects.equals(name, that.name) && Objects.equals(departmentId, that.departmentId);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so records that are equal also hash alike.
        return Objects.hash(id, code, name, departmentId, deleted);
    }

    public static Many many(@NotNull Collection<WaiterTeamDto> teams) {
        return new Many(teams);
    }

    @XmlRootElement(name = "waiterTeams")
    @XmlAccessorType(XmlAccessType.NONE)
    static public class Many {

        @XmlElement(name = "waiterTeam")
        private final Collection<WaiterTeamDto> teams;

        /**
         * No-argument constructor used by JAXB when unmarshalling; teams starts as null here.
         */
        protected Many() {
            this.teams = null;
        }

        private Many(@NotNull Collection<WaiterTeamDto> teams) {
            this.teams = teams;
        }
    }

    public final static Comparator<WaiterTeamDto> ALPHABETICAL = new Comparator<WaiterTeamDto>() {
        // Natural string order with null placed before any non-null value.
        final Ordering<String> ordering = Ordering.natural().nullsFirst();

        @Override
        public int compare(WaiterTeamDto o1, WaiterTeamDto o2) {
            // Example: two teams both named "Bar", one with code "2" and one with a null code, tie
            // on name, then the null code sorts first.
            int cmp = ordering.compare(o1.name, o2.name);
            if (cmp == 0) {
                cmp = ordering.compare(o1.code, o2.code);
            }
            return cmp;
        }
    };

    static public class WaiterTeamMapper extends AbstractObjectsMapper<WaiterTeam, WaiterTeamDto> {
        @Override
        public @NotNull WaiterTeam createPrimary() {
            // requireNonNull throws a NullPointerException when the current node has no RMS
            // department, so no team is built without a department.
            DepartmentEntity department = Objects.requireNonNull(ServerInstance.getCurrent().getCurrentNode().getRmsDepartment());
            return new WaiterTeam(Guid.next(), department);
        }

        @Override
        public @NotNull WaiterTeam createPrimary(@NotNull WaiterTeamDto dto) {
            // A record that carries an id keeps it on the new entity; a null id gets a freshly
            // generated Guid instead.
            final WaiterTeam entity = new WaiterTeam(
                    dto.getId() == null ? Guid.next() : Guid.fromUUID(dto.getId()),
                    Objects.requireNonNull(ServerInstance.getCurrent().getCurrentNode().getRmsDepartment()));
            // Runs after construction because copyBackward never sets the id or department; those
            // come only from the constructor above.
            copyBackward(dto, entity);
            return entity;
        }

        @Override
        public @NotNull WaiterTeamDto createSecondary() {
            return new WaiterTeamDto();
        }

        @Override
        public @NotNull WaiterTeamDto createSecondary(@NotNull WaiterTeam entity) {
            final WaiterTeamDto dto = new WaiterTeamDto();
            copyForward(entity, dto);
            return dto;
        }

        @Override
        public void copyForward(@NotNull WaiterTeam entity, @NotNull WaiterTeamDto dto) {
            dto.id = entity.getId().toUUID();
            dto.code = entity.getCode();
            dto.name = entity.getName();
            // departmentId always comes from the entity's department, even though copyBackward
            // ignores it on the way back.
            dto.departmentId = entity.getDepartment().getId().toUUID();
            dto.deleted = entity.isDeleted();
        }

        @Override
        public void copyBackward(@NotNull WaiterTeamDto dto, @NotNull WaiterTeam entity) {
            entity.setCode(dto.code);
            entity.setNameLocal(dto.name);
            entity.setDeleted(dto.deleted);
        }
    }
}
