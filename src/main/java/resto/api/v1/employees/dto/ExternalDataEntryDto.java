/*
 * Represents one key/value pair for XML binding. The key is expected to be non-null and the value
 * may be null. Both fields are final and have no setters.
 */
package resto.api.v1.employees.dto;

import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * DTO для представления записи в виде пары ключ/значение
 */
public class ExternalDataEntryDto {
    @XmlElement
    @NotNull
    private final String key;

    @XmlElement
    @Nullable
    private final String value;

    /**
     * A no-argument constructor for the XML binder, which fills the final fields itself. Until
     * then, the key is null despite its annotation.
     */
    private ExternalDataEntryDto() {
        this.key = null;
        this.value = null;
    }

    public ExternalDataEntryDto(@NotNull String key, @Nullable String value) {
        this.key = key;
        this.value = value;
    }

    @NotNull
    public String getKey() {
        return key;
    }

    @Nullable
    public String getValue() {
        return value;
    }
}
