/*
 * Converts a menu template into a menuTemplate element with its name, comment, optional period
 * schedule and price table. The schedule is reduced to an id through DtoHelper, so the receiver
 * gets a UUID instead of an embedded schedule. Each price table row becomes a MenuTemplateItemDto.
 * The rows are written inside a priceItems wrapper, one priceItem element per row.
 */
package resto.franchise.dto;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.menu.MenuTemplate;

@XmlRootElement(name = "menuTemplate")
@XmlAccessorType(XmlAccessType.FIELD)
public class MenuTemplateDto extends ReplicationEntityDto {

    @NotNull
    private String name;
    @NotNull
    private String comment;
    @Nullable
    private UUID periodSchedule;
    /**
     * Without XmlElementWrapper the rows would be written as bare repeated elements. Here they
     * nest as priceItems with priceItem children.
     */
    @XmlElementWrapper(name = "priceItems")
    @XmlElement(name = "priceItem")
    @NotNull
    private List<MenuTemplateItemDto> priceTable;

    /**
     * Конструктор для JAXB.
     */
    private MenuTemplateDto() {
        name = null;
        comment = null;
        priceTable = null;
    }

    public MenuTemplateDto(@NotNull MenuTemplate menuTemplate) {
        super(menuTemplate);
        this.name = menuTemplate.getName();
        this.comment = menuTemplate.getComment();
        // Null when the template has no schedule. Otherwise it is the schedule's franchise
        // original id, or its own id if that is absent.
        this.periodSchedule = DtoHelper.getOriginalUUIDNullable(menuTemplate.getPeriodSchedule());
        // A new list is collected when the DTO is built, in the stream order of getPriceTable.
        // Adding or removing rows in the template afterwards does not change this list.
        this.priceTable = menuTemplate.getPriceTable().stream().map(MenuTemplateItemDto::new).collect(Collectors.toList());
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getComment() {
        return comment;
    }

    @Nullable
    public UUID getPeriodSchedule() {
        return periodSchedule;
    }

    @NotNull
    public List<MenuTemplateItemDto> getPriceTable() {
        return priceTable;
    }
}
