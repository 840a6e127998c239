/*
 * Holds an alcohol class group's type and name, plus the base replication fields, for XML output
 * as an alcoholClassGroup element.
 */
package resto.franchise.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.back.store.alcohol.AlcoholClassGroup;
import resto.back.store.alcohol.AlcoholType;
import resto.db.ConstructorWithoutArgs;

@XmlRootElement(name = "alcoholClassGroup")
@XmlAccessorType(XmlAccessType.FIELD)
public class AlcoholClassGroupDto extends ReplicationEntityDto {

    @NotNull
    private AlcoholType type;

    private String name;

    /**
     * Leaves type null despite NotNull, and name null as well.
     */
    @ConstructorWithoutArgs
    private AlcoholClassGroupDto() {
        this.type = null;
    }

    /**
     * Package-private, so only code in resto.franchise.dto, such as AlcoholClassDto, builds it
     * from an entity.
     */
    AlcoholClassGroupDto(@NotNull AlcoholClassGroup alcoholClassGroup) {
        super(alcoholClassGroup);
        this.type = alcoholClassGroup.getType();
        this.name = alcoholClassGroup.getName();
    }

    @NotNull
    public AlcoholType getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
