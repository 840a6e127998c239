/*
 * One validation error of a REST API answer: the code from ErrorCodesDto and the value it is about
 * (an id, a name, a number or a message). XML writes the annotated fields, Jackson all fields.
 */
package resto.api.v2.closedSessions.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.google.common.base.MoreObjects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ErrorCodesDto;

@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class ErrorDto {
    @XmlElement
    @Nullable
    private String value;
    @XmlElement
    private ErrorCodesDto code;

    /**
     * No-argument constructor for the serialization frameworks.
     */
    protected ErrorDto() {
    }

    public ErrorDto(@Nullable String value, @NotNull ErrorCodesDto code) {
        this.value = value;
        this.code = code;
    }

    @Nullable
    public String getValue() {
        return value;
    }

    public ErrorCodesDto getCode() {
        return code;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("value", value)
                .add("code", code)
                .toString();
    }
}
