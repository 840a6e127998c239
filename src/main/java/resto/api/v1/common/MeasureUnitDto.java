/*
 * Holds a measure unit as an XML/JSON transfer object with only getters, so clients can read it
 * but not change it. Its nested mapper fills it from a MeasureUnit entity by writing the private
 * fields directly. The mapper refuses the reverse direction and refuses to create entities, which
 * makes the conversion one-way, from entity to DTO.
 */
package resto.api.v1.common;

import java.util.UUID;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.api.util.AbstractObjectsMapper;
import resto.back.store.MeasureUnit;
import resto.db.EntityManager;

@XmlRootElement
public class MeasureUnitDto {
    @XmlElement
    private UUID id;
    @XmlElement
    private String fullName;
    @XmlElement
    private boolean mainUnit;
    @XmlElement
    private String name;
    @XmlElement
    private boolean system;
    @XmlElement
    private String systemName;

    /**
     * The no-argument constructor is used by createSecondary and lets JAXB create empty instances
     * before filling the annotated fields.
     */
    public MeasureUnitDto() {
    }

    public MeasureUnitDto(UUID id, String fullName, boolean mainUnit, String name, boolean system, String systemName) {
        this.id = id;
        this.fullName = fullName;
        this.mainUnit = mainUnit;
        this.name = name;
        this.system = system;
        this.systemName = systemName;
    }

    public UUID getId() {
        return id;
    }

    public String getFullName() {
        return fullName;
    }

    public boolean isMainUnit() {
        return mainUnit;
    }

    public String getName() {
        return name;
    }

    public boolean isSystem() {
        return system;
    }

    public String getSystemName() {
        return systemName;
    }

    /**
     * Only the entity-to-DTO direction works. createPrimary and copyBackward both throw
     * IllegalStateException.
     */
    public static class MeasureUnitMapper extends AbstractObjectsMapper<MeasureUnit, MeasureUnitDto> {
        private final EntityManager entityManager;

        public MeasureUnitMapper(final EntityManager entityManager) {
            this.entityManager = entityManager;
        }

        @NotNull
        @Override
        public MeasureUnit createPrimary() {
            // Throws because this mapper never builds MeasureUnit entities from API input.
            throw new IllegalStateException();
        }

        @NotNull
        @Override
        public MeasureUnitDto createSecondary() {
            return new MeasureUnitDto();
        }

        @Override
        public void copyForward(@NotNull MeasureUnit src, @NotNull MeasureUnitDto dest) {
            // Turns the entity id into a UUID through toUUID. fullName is taken from
            // getFullNameLocal, not from a plain full-name getter.
            dest.id = src.getId().toUUID();
            dest.fullName = src.getFullNameLocal();
            dest.mainUnit = src.isMainUnit();
            dest.name = src.getName();
            dest.system = src.getSystem();
            dest.systemName = src.getSystemName();
        }

        @Override
        public void copyBackward(@NotNull MeasureUnitDto src, @NotNull MeasureUnit dest) {
            // Throws unconditionally, so a DTO can never be written back onto an entity through
            // this mapper.
            throw new IllegalStateException();
        }
    }
}
