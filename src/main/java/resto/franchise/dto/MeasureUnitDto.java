/*
 * Carries a measure unit's full name, main-unit flag, code, and system flag and name, written as
 * an element named mainUnit. The ids come from ReplicationEntityDto through super(measureUnit).
 * The object is read-only after construction; the private constructor serves only JAXB.
 */
package resto.franchise.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.MeasureUnit;

@XmlRootElement(name = "mainUnit")
@XmlAccessorType(XmlAccessType.FIELD)
public class MeasureUnitDto extends ReplicationEntityDto {


    @NotNull
    private String fullName;

    /**
     * Stays false when unmarshalled XML omits it, and the same applies to system below.
     */
    private boolean mainUnit = false;

    @Nullable
    private String code;

    private boolean system = false;

    @Nullable
    private String systemName;

    /*
     * Default constructor for JAXB
     */
    private MeasureUnitDto() {
        // Left null so that the full name comes only from the XML being unmarshalled.
        fullName = null;
    }

    public MeasureUnitDto(@NotNull MeasureUnit measureUnit) {
        super(measureUnit);
        // fullName is filled from getFullNameLocal, so the XML element name fullName differs from
        // the getter it came from.
        this.fullName = measureUnit.getFullNameLocal();
        this.mainUnit = measureUnit.isMainUnit();
        this.code = measureUnit.getCode();
        this.system = measureUnit.getSystem();
        this.systemName = measureUnit.getSystemName();
    }

    @NotNull
    public String getFullName() {
        return fullName;
    }

    public boolean isMainUnit() {
        return mainUnit;
    }

    @Nullable
    public String getCode() {
        return code;
    }

    public boolean isSystem() {
        return system;
    }

    @Nullable
    public String getSystemName() {
        return systemName;
    }

}
