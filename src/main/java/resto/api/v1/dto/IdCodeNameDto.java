/*
 * Carries an id, a code and a name as a flat value that JAXB marshals only through the three
 * annotated fields, and that Gson can also build from JSON. Instances are filled in one of three
 * ways: directly, from any persisted entity that is both localizable-named and coded, or from a
 * Product, whose number becomes the code. Any field may be null, and the setters change each one
 * on its own.
 */
package resto.api.v1.dto;

import com.google.common.base.MoreObjects;
import com.google.gson.Gson;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.db.LocalizableNamePersistedEntity;
import resto.utils.WithCode;

/**
 * Сущность с ГУИД'ом, кодом и именем
 */
// Prevent JAXB oversharing entity's internals
@XmlAccessorType(XmlAccessType.NONE)
public class IdCodeNameDto {

    /**
     * Shared by every valueOf call. Gson fills the private fields by reflection and uses the
     * no-argument constructor when one exists.
     */
    private static final Gson GSON = new Gson();

    @XmlElement
    @Nullable
    private UUID id;

    @XmlElement
    @Nullable
    private String code;

    @XmlElement
    @Nullable
    private String name;

    /**
     * Заглушка для JAXB
     */
    @SuppressWarnings("UnusedDeclaration")
    protected IdCodeNameDto() {
    }

    public IdCodeNameDto(@Nullable final UUID id, @Nullable final String code, @Nullable final String name) {
        this.id = id;
        this.code = code;
        this.name = name;
    }

    /**
     * Accepts any type that is both a LocalizableNamePersistedEntity and WithCode. The entity's id
     * object is converted to a plain UUID, and code and name are copied as they are at
     * construction time, so later changes to the entity are not reflected here.
     */
    public <T extends LocalizableNamePersistedEntity & WithCode> IdCodeNameDto(@NotNull final T entity) {
        this.id = entity.getId().toUUID();
        this.code = entity.getCode();
        this.name = entity.getName();
    }

    public IdCodeNameDto(@NotNull final Product entity) {
        this.id = entity.getId().toUUID();
        // Product has no getCode here, so its number is stored in the code field.
        this.code = entity.getNum();
        this.name = entity.getName();
    }

    @Nullable
    public static IdCodeNameDto valueOf(final String json) {
        // Null input returns null. Any other text is parsed into a new instance, and JSON
        // properties that are absent leave their fields null.
        if (json == null) return null;
        return GSON.fromJson(json, IdCodeNameDto.class);
    }

    public
    @Nullable
    UUID getId() {
        return id;
    }

    public void setId(@Nullable final UUID id) {
        this.id = id;
    }

    public
    @Nullable
    String getCode() {
        return code;
    }

    public void setCode(@Nullable final String code) {
        this.code = code;
    }

    public
    @Nullable
    String getName() {
        return name;
    }

    public void setName(@Nullable final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("code", code)
                .add("name", name)
                .toString();
    }
}
