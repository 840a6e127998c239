/*
 * Carries the waiter-to-team assignments of one department as an XML-bound transfer object, with a
 * wrapper for lists and a mapper to and from the WaiterTeamAssignments entity. The mapper builds
 * the DTO by flattening the entity's assignment map into Assignment pairs and reading the ids of
 * the entity and its department. When it creates an entity, it always takes the department from
 * the current server node and not from the DTO.
 */
package resto.api.v1.employees.dto;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.util.AbstractObjectsMapper;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.front.waiterteam.WaiterTeamAssignments;
import resto.replication.ServerInstance;

/**
 * With access type NONE, only the annotated fields are written to XML; the getters and setters
 * below play no part in it.
 */
@XmlRootElement(name = WaiterTeamAssignmentsDto.XML_ROOT_ELEMENT_NAME)
@XmlAccessorType(XmlAccessType.NONE)
public class WaiterTeamAssignmentsDto {

    static final String XML_ROOT_ELEMENT_NAME = "waiterTeamAssignments";

    @XmlElement
    @Nullable
    private UUID id;

    /**
     * Each pair is written as a repeated "assignment" element directly under the root element,
     * with no wrapping element around the list.
     */
    @XmlElement(name = "assignment")
    @Nullable
    private List<Assignment> assignments;

    @XmlElement
    @Nullable
    private UUID departmentId;

    /**
     * Leaves every field null and gives JAXB an instance to fill in when it reads XML.
     */
    public WaiterTeamAssignmentsDto() {
        this.id = null;
        this.assignments = null;
        this.departmentId = null;
    }

    public WaiterTeamAssignmentsDto(
            @Nullable UUID id,
            @Nullable List<Assignment> assignments,
            @Nullable UUID departmentId
    ) {
        this.id = id;
        this.assignments = assignments;
        this.departmentId = departmentId;
    }

    @Nullable
    public UUID getId() {
        return id;
    }

    public void setId(@Nullable UUID id) {
        this.id = id;
    }

    @Nullable
    public List<Assignment> getAssignments() {
        return assignments;
    }

    public void setAssignments(@Nullable List<Assignment> assignments) {
        this.assignments = assignments;
    }

    @Nullable
    public UUID getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(@Nullable UUID departmentId) {
        this.departmentId = departmentId;
    }

    /**
     * Uses getClass, so an instance of a subclass never equals an instance of this class; the list
     * comparison is by order, element by element.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WaiterTeamAssignmentsDto that = (WaiterTeamAssignmentsDto) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(assignments, that.assignments) &&
                Objects.equals(departmentId, that.departmentId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, assignments, departmentId);
    }

    public static Many many(@NotNull Collection<WaiterTeamAssignmentsDto> assignments) {
        return new Many(assignments);
    }

    @XmlRootElement(name = "waiterTeamAssignmentsList")
    @XmlAccessorType(XmlAccessType.NONE)
    public static class Many {
        /**
         * Holds the given collection by reference as it was passed in; each element is written as
         * a "waiterTeamAssignments" element.
         */
        @XmlElement(name = "waiterTeamAssignments")
        private final Collection<WaiterTeamAssignmentsDto> assignments;

        /**
         * Used only by JAXB when it reads XML, and leaves the collection null.
         */
        protected Many() {
            this.assignments = null;
        }

        private Many(@NotNull Collection<WaiterTeamAssignmentsDto> assignments) {
            this.assignments = assignments;
        }
    }

    public static class Assignment {
        @XmlElement
        @NotNull
        private final UUID employeeId;

        @XmlElement
        @Nullable
        private final UUID teamId;

        /**
         * Lets JAXB build an empty pair and then set the final fields from XML, so employeeId is
         * null until the XML has been read.
         */
        private Assignment() {
            this.employeeId = null;
            this.teamId = null;
        }

        private Assignment(@NotNull UUID employeeId, @Nullable UUID teamId) {
            this.employeeId = employeeId;
            this.teamId = teamId;
        }

        @NotNull
        public UUID getEmployeeId() {
            return employeeId;
        }

        @Nullable
        public UUID getTeamId() {
            return teamId;
        }
    }

    public static class WaiterTeamAssignmentsMapper
            extends AbstractObjectsMapper<WaiterTeamAssignments, WaiterTeamAssignmentsDto> {
        @NotNull
        @Override
        public WaiterTeamAssignments createPrimary() {
            // Throws NullPointerException when the current node has no department, so no entity is
            // ever built without one.
            DepartmentEntity department = Objects.requireNonNull(
                    ServerInstance.getCurrent().getCurrentNode().getRmsDepartment()
            );
            return new WaiterTeamAssignments(Guid.next(), department);
        }

        @NotNull
        @Override
        public WaiterTeamAssignments createPrimary(@NotNull WaiterTeamAssignmentsDto dto) {
            // Keeps the client's id when one is sent and draws a fresh Guid otherwise; the DTO's
            // departmentId is never read here.
            Guid id = dto.getId() == null ? Guid.next() : Guid.fromUUID(dto.getId());
            DepartmentEntity department = Objects.requireNonNull(
                    ServerInstance.getCurrent().getCurrentNode().getRmsDepartment()
            );
            WaiterTeamAssignments entity = new WaiterTeamAssignments(id, department);
            copyBackward(dto, entity);

            return entity;
        }

        @NotNull
        @Override
        public WaiterTeamAssignmentsDto createSecondary() {
            return new WaiterTeamAssignmentsDto();
        }

        @NotNull
        @Override
        public WaiterTeamAssignmentsDto createSecondary(@NotNull WaiterTeamAssignments entity) {
            WaiterTeamAssignmentsDto dto = new WaiterTeamAssignmentsDto();
            copyForward(entity, dto);

            return dto;
        }

        @Override
        public void copyForward(@NotNull WaiterTeamAssignments entity, @NotNull WaiterTeamAssignmentsDto dto) {
            dto.id = entity.getId().toUUID();
            // Each map entry becomes one pair: the key's id is the employee and the value's id is
            // the team. The list follows the map's iteration order, so an entity with three
            // entries gives three Assignment objects.
            dto.assignments = entity.getAssignments().entrySet().stream()
                    .map(mapEntry -> new Assignment(mapEntry.getKey().getId().toUUID(),
                                                    mapEntry.getValue().getId().toUUID()))
                    .collect(Collectors.toList());
            dto.departmentId = entity.getDepartment().getId().toUUID();
        }

        @Override
        public void copyBackward(@NotNull WaiterTeamAssignmentsDto dto, @NotNull WaiterTeamAssignments entity) {
            throw new UnsupportedOperationException("Full update of WaiterTeamAssignments is not supported");
        }
    }
}
