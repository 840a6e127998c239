/*
 * An image of an imported product: the id of an already saved image, the image type and the
 * period the image is shown in. JAXB and Jackson bind the fields.
 */
package resto.api.v1.document.dto.product;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;

@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class ProductImageDto {

    @XmlElement
    private String imageId;

    @XmlElement
    @Nullable
    private String type;

    @XmlElement
    @Nullable
    private Date dateStart;

    @XmlElement
    @Nullable
    private Date dateEnd;

    @ConstructorWithoutArgs
    protected ProductImageDto() {
    }

    public String getImageId() {
        return imageId;
    }

    @Nullable
    public String getType() {
        return type;
    }

    @Nullable
    public Date getDateStart() {
        return dateStart;
    }

    @Nullable
    public Date getDateEnd() {
        return dateEnd;
    }
}
