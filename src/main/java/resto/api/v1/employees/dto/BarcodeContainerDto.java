/*
 * Carries a barcode and the name of its container as an XML-bound transfer object, filled one way
 * from a BarcodeContainer by the nested mapper. Only copyForward works. The factory methods and
 * copyBackward throw IllegalStateException, so callers must create the DTO themselves and pass
 * both objects in.
 */
package resto.api.v1.employees.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.util.AbstractObjectsMapper;
import resto.back.store.BarcodeContainer;
import resto.back.store.Container;
import resto.db.ConstructorWithoutArgs;

@XmlAccessorType(XmlAccessType.NONE)
public class BarcodeContainerDto {
    @XmlElement
    @NotNull
    private String barcode = null;
    @XmlElement
    @Nullable
    private String containerName;

    @ConstructorWithoutArgs
    public BarcodeContainerDto() {
    }

    @NotNull
    public String getBarcode() {
        return barcode;
    }

    @Nullable
    public String getContainerName() {
        return containerName;
    }

    public void setBarcode(@NotNull String barcode) {
        this.barcode = barcode;
    }

    public void setContainerName(@Nullable String container) {
        this.containerName = container;
    }

    public static class BarcodeContainerDtoMapper extends AbstractObjectsMapper<BarcodeContainer, BarcodeContainerDto> {

        @NotNull
        @Override
        public BarcodeContainer createPrimary() {
            throw new IllegalStateException();
        }

        @NotNull
        @Override
        public BarcodeContainerDto createSecondary() {
            throw new IllegalStateException();
        }

        @Override
        public void copyForward(@NotNull BarcodeContainer src, @NotNull BarcodeContainerDto dest) {
            dest.setBarcode(src.getBarcode());

            Container container = src.getContainer();
            // A barcode with no container yields a null containerName instead of an error, and a
            // reused destination loses any earlier name.
            if (container == null) {
                dest.setContainerName(null);
            } else {
                dest.setContainerName(src.getContainer().getName());
            }
        }

        @Override
        public void copyBackward(@NotNull BarcodeContainerDto src, @NotNull BarcodeContainer dest) {
            throw new IllegalStateException();
        }
    }
}
