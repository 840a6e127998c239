/*
 * Turns an alcohol class entity into an XML-bound alcoholClass element holding its code, name,
 * optional description and a nested group. The group is built as a fresh AlcoholClassGroupDto at
 * the same moment, so the output carries the group's data inline.
 */
package resto.franchise.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.alcohol.AlcoholClass;
import resto.db.ConstructorWithoutArgs;

@SuppressWarnings("UnusedDeclaration")
@XmlRootElement(name = "alcoholClass")
@XmlAccessorType(XmlAccessType.FIELD)
public class AlcoholClassDto extends ReplicationEntityDto {

    @NotNull
    private String code;

    @NotNull
    private String name;

    @Nullable
    private String description;

    @NotNull
    private AlcoholClassGroupDto alcoholClassGroup;

    /**
     * Sets the NotNull fields to null explicitly and leaves description null, so getters on such
     * an instance return null.
     */
    @ConstructorWithoutArgs
    private AlcoholClassDto() {
        this.code = null;
        this.name = null;
        this.alcoholClassGroup = null;
    }

    public AlcoholClassDto(@NotNull AlcoholClass alcoholClass) {
        super(alcoholClass);
        this.code = alcoholClass.getCode();
        this.name = alcoholClass.getName();
        this.description = alcoholClass.getDescription();
        // The entity's group must not be null, because the AlcoholClassGroupDto constructor reads
        // its type and name.
        this.alcoholClassGroup = new AlcoholClassGroupDto(alcoholClass.getAlcoholClassGroup());
    }

    @NotNull
    public String getCode() {
        return code;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @NotNull
    public AlcoholClassGroupDto getAlcoholClassGroup() {
        return alcoholClassGroup;
    }
}
