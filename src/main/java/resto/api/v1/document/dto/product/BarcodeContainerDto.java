/*
 * Holds a barcode string and an optional container reference, both bound to XML elements. The
 * public no-argument constructor creates an empty instance that the setters then fill.
 */
package resto.api.v1.document.dto.product;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.v1.dto.IdCodeDto;
import resto.db.ConstructorWithoutArgs;

@XmlAccessorType(XmlAccessType.NONE)
public class BarcodeContainerDto {
    /**
     * Null until setBarcode runs or the element is unmarshalled.
     */
    @XmlElement
    @NotNull
    private String barcode = null;

    /**
     * May stay null, so callers of getContainer must handle an absent container.
     */
    @XmlElement
    @Nullable
    private IdCodeDto container;

    @ConstructorWithoutArgs
    public BarcodeContainerDto() {
    }

    @NotNull
    public String getBarcode() {
        return this.barcode;
    }

    @Nullable
    public IdCodeDto getContainer() {
        return this.container;
    }

    public void setBarcode(@NotNull String barcode) {
        this.barcode = barcode;
    }

    public void setContainer(@Nullable IdCodeDto container) {
        this.container = container;
    }
}
