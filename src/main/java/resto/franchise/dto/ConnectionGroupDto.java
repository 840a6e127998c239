/*
 * Builds the JSON form of a connection group through Jackson annotations, and XmlAccessType.NONE
 * keeps JAXB from binding any field. The constructor turns a collection of DepartmentEntity into
 * two maps keyed by department id string, one to names and one to runtime class names. The type
 * map is dropped when every department is a plain Department. The remaining values are copied as
 * given. The setters let the maps and strings be replaced after construction.
 */
package resto.franchise.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;

@XmlAccessorType(XmlAccessType.NONE)
public class ConnectionGroupDto {

    @JsonProperty("name")
    private String name;
    @JsonProperty("connectionId")
    private String connectionId;
    @JsonProperty("departments")
    private Map<String, String> departments;
    /**
     * NON_EMPTY leaves the key out of the JSON when the map is null or empty, and required=false
     * lets input omit it.
     */
    @JsonProperty(value = "departmentsTypes", required = false)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    private Map<String, String> departmentsTypes;
    @JsonProperty("hardwareId")
    private String hardwareId;
    @JsonProperty("licenseId")
    private String licenseId;
    @JsonProperty("deleted")
    private boolean deleted;

    public ConnectionGroupDto() {

    }

    public ConnectionGroupDto(String name, String connectionId, Collection<DepartmentEntity> departments, @Nullable String hardwareId, @Nullable String crmLicenseId, boolean deleted) {
        this.name = name;
        this.connectionId = connectionId;
        // Collectors.toMap throws IllegalStateException if two departments share an id string, and
        // NullPointerException if a name is null.
        this.departments = departments.stream().collect(Collectors.toMap(department -> department.getId().toString(), CorporatedEntity::getName));
        // The value is the entity's runtime simple class name, so subclasses show up under their
        // own names.
        Map<String, String> departmentTypesNew = departments.stream().collect(Collectors.toMap(department -> department.getId().toString(), department -> department.getClass().getSimpleName()));
        Set<String> distinctTypes = new HashSet<>(departmentTypesNew.values());
        // Example: two Department entries give the set {"Department"} of size 1, so types are null
        // and omitted. An empty collection gives size 0 and an empty map, which NON_EMPTY also
        // omits.
        if (distinctTypes.size() == 1 && distinctTypes.iterator().next().equals(Department.class.getSimpleName())) departmentsTypes = null;
        else departmentsTypes = departmentTypesNew;
        this.hardwareId = hardwareId;
        // The CRM license id argument is stored under the licenseId property.
        this.licenseId = crmLicenseId;
        this.deleted = deleted;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(@NotNull String connectionId) {
        this.connectionId = connectionId;
    }

    public Map<String, String> getDepartments() {
        return departments;
    }

    public void setDepartments(Map<String, String> departments) {
        this.departments = departments;
    }

    public Map<String, String> getDepartmentsTypes() {
        return departmentsTypes;
    }

    public void setDepartmentsTypes(Map<String, String> departmentsTypes) {
        this.departmentsTypes = departmentsTypes;
    }

    /**
     * Has no getter; Jackson writes the deleted property from the annotated field.
     */
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
