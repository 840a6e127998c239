/*
 * Common data of a reference entity as the v2 entities API returns it: id, root type (the simple
 * name of the class whose table holds it), deleted flag, and name and code where the entity has
 * them. Subclasses add their entity's own fields; serializers read the fields directly.
 */
package resto.api.v2.entities.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.PersistedEntity;
import resto.db.metadata.ClassesRegistry;
import resto.utils.Named;
import resto.utils.WithCode;

@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class EntityDto {

    @XmlElement
    private UUID id;

    @XmlElement
    private String rootType;

    @XmlElement
    private boolean deleted;

    @XmlElement
    @Nullable
    private String code;

    @XmlElement
    @Nullable
    private String name;

    @ConstructorWithoutArgs
    protected EntityDto() {
    }

    public EntityDto(@NotNull PersistedEntity entity) {
        this.id = entity.getId().toUUID();
        Class<? extends CachedEntity> rootClass = RestoServiceLocator.get(ClassesRegistry.class).getRootClass(entity.getClass());
        this.rootType = (rootClass != null ? rootClass : entity.getClass()).getSimpleName();
        this.deleted = entity.isDeleted();
        this.code = entity instanceof WithCode ? ((WithCode) entity).getCode() : null;
        this.name = entity instanceof Named ? ((Named) entity).getName() : null;
    }
}
