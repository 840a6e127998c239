/*
 * Holds the role breakdown of a salary: an optional main role id and a list of per-role pay items.
 * It has no @XmlRootElement, so it is written only inside an enclosing element such as Salary's
 * salarySpecification.
 */
package resto.api.v1.employees.dto;

import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.NONE)
public class SalarySpecificationDto {
    @XmlElement
    @Nullable
    private UUID mainRoleId;
    /**
     * Written as an items element holding one item element per entry. When the list is null, no
     * wrapper element is written.
     */
    @XmlElementWrapper(name = "items")
    @XmlElement(name = "item")
    @Nullable
    private List<SalarySpecificationItemDto> items;

    @Nullable
    public UUID getMainRoleId() {
        return mainRoleId;
    }

    public void setMainRoleId(@Nullable UUID mainRoleId) {
        this.mainRoleId = mainRoleId;
    }

    @Nullable
    public List<SalarySpecificationItemDto> getItems() {
        return items;
    }

    public void setItems(@Nullable List<SalarySpecificationItemDto> items) {
        this.items = items;
    }
}
