/*
 * Store balance level of an imported product for one store: the store id as text and the level.
 */
package resto.api.v1.document.dto.product;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;

@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class StoreLevelValueDto {

    /**
     * A plain String rather than a UUID, so its format is not checked while reading; any text is
     * accepted.
     */
    @XmlElement
    private String store;

    /**
     * Null when the element is missing.
     */
    @XmlElement
    @Nullable
    private BigDecimal value;

    /**
     * Protected, so instances come only from deserialization.
     */
    @ConstructorWithoutArgs
    protected StoreLevelValueDto() {
    }

    public String getStore() {
        return store;
    }

    @Nullable
    public BigDecimal getValue() {
        return value;
    }
}
