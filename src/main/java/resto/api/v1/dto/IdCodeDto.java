/*
 * Reference to an entity by id or by code, as REST API clients name departments, units, groups,
 * containers and the like: either field may be null, and lookups give the id priority over the
 * code. JAXB marshals the two annotated fields; as a query parameter the value is JSON text that
 * valueOf parses with Gson.
 */
package resto.api.v1.dto;

import com.google.common.base.MoreObjects;
import com.google.gson.Gson;

import java.util.Objects;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.NONE)
public class IdCodeDto {

    private static final Gson GSON = new Gson();

    @XmlElement
    @Nullable
    private UUID id;

    @XmlElement
    @Nullable
    private String code;

    /**
     * Заглушка для JAXB
     */
    @SuppressWarnings("UnusedDeclaration")
    protected IdCodeDto() {
    }

    public IdCodeDto(@Nullable final UUID id, @Nullable final String code) {
        this.id = id;
        this.code = code;
    }

    /**
     * Used by JAX-RS for query parameters: null stays null, other text is read as a JSON object.
     */
    @Nullable
    public static IdCodeDto valueOf(@Nullable final String json) {
        if (json == null) return null;
        return GSON.fromJson(json, IdCodeDto.class);
    }

    @Nullable
    public UUID getId() {
        return id;
    }

    public void setId(@Nullable final UUID id) {
        this.id = id;
    }

    @Nullable
    public String getCode() {
        return code;
    }

    public void setCode(@Nullable final String code) {
        this.code = code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IdCodeDto)) return false;
        IdCodeDto that = (IdCodeDto) o;
        return Objects.equals(id, that.id) && Objects.equals(code, that.code);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, code);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("code", code)
                .toString();
    }
}
