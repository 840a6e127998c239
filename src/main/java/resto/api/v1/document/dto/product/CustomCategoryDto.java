/*
 * Holds two IdCodeDto references, a custom category list and a custom category value, each bound
 * to its own XML element. An instance starts empty through the protected constructor, and the
 * setters or unmarshalling complete it.
 */
package resto.api.v1.document.dto.product;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;

import resto.api.v1.dto.IdCodeDto;
import resto.db.ConstructorWithoutArgs;

@XmlAccessorType(XmlAccessType.NONE)
public class CustomCategoryDto {
    @XmlElement
    @NotNull
    private IdCodeDto customCategoryList = null;

    @XmlElement
    @NotNull
    private IdCodeDto customCategoryValue = null;

    /**
     * Because the constructor is protected, code outside this package and its subclasses cannot
     * create an empty instance directly.
     */
    @ConstructorWithoutArgs
    protected CustomCategoryDto() {
    }

    @NotNull
    public IdCodeDto getCustomCategoryList() {
        return this.customCategoryList;
    }

    @NotNull
    public IdCodeDto getCustomCategoryValue() {
        return this.customCategoryValue;
    }

    public void setCustomCategoryList(@NotNull IdCodeDto customCategoryList) {
        this.customCategoryList = customCategoryList;
    }

    public void setCustomCategoryValue(@NotNull IdCodeDto customCategoryValue) {
        this.customCategoryValue = customCategoryValue;
    }
}
