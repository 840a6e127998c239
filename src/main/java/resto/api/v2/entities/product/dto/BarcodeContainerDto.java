/*
 * Holds a barcode together with an optional container id, as a plain data object whose only state
 * is these two fields. Jackson maps the fields directly because getter and setter detection is
 * switched off, so the accessors do not affect the JSON shape.
 */
package resto.api.v2.entities.product.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DefaultNull;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE)
public class BarcodeContainerDto {
    @NotNull
    private String barcode;
    @DefaultNull
    @Nullable
    private UUID containerId;

    public BarcodeContainerDto(@NotNull String barcode, @Nullable UUID containerId) {
        this.barcode = barcode;
        this.containerId = containerId;
    }
    /**
     * Leaves containerId null, the same as giving no container.
     */
    public BarcodeContainerDto(@NotNull String barcode) {
        this.barcode = barcode;
    }
    public BarcodeContainerDto() {
    }

    @NotNull
    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(@NotNull String barcode) {
        this.barcode = barcode;
    }

    @Nullable
    public UUID getContainerId() {
        return containerId;
    }

    public void setContainerId(@Nullable UUID containerId) {
        this.containerId = containerId;
    }

}
