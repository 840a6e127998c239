/*
 * Carries a list of IdCodeDto entries for serialization. JAXB binds only the annotated field,
 * writing each entry as a repeated item element. Jackson reads the field directly and ignores the
 * getter and setter.
 */
package resto.api.v1.document.dto.product;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;

import resto.api.v1.dto.IdCodeDto;

@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(
        fieldVisibility = Visibility.ANY,
        getterVisibility = Visibility.NONE,
        setterVisibility = Visibility.NONE
)
public class IdListDto {

    /**
     * In JSON the property keeps the field name items, because Jackson detects fields rather than
     * accessors.
     */
    @XmlElement(name = "item")
    private List<IdCodeDto> items;

    protected IdListDto() {
    }

    public IdListDto(@NotNull final List<IdCodeDto> items) {
        this.items = items;
    }

    public List<IdCodeDto> getItems() {
        return items;
    }

    public void setItems(final List<IdCodeDto> item) {
        this.items = item;
    }
}
