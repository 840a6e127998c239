/*
 * Mirrors the store module's inventory item statuses for the v1 API, with each constant holding
 * the model status it stands for; valueOf maps back from a model status to a constant through a
 * lookup built once when the enum loads.
 */
package resto.api.v1.document.dto;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.store.InventoryItemStatus;

public enum IncomingInventoryItemStatusDto {
    NEW(InventoryItemStatus.NEW),
    SAVE(InventoryItemStatus.SAVE),
    RECALC(InventoryItemStatus.RECALC);

    /**
     * Maps.uniqueIndex rejects duplicate keys, so two constants sharing one model status would
     * make enum initialisation fail.
     */
    private static final Map<InventoryItemStatus, IncomingInventoryItemStatusDto> ID_MAP =
            Maps.uniqueIndex(Arrays.asList(values()), IncomingInventoryItemStatusDto::getModelStatus);

    private final InventoryItemStatus modelStatus;

    IncomingInventoryItemStatusDto(InventoryItemStatus modelStatus) {
        this.modelStatus = modelStatus;
    }

    public static @NotNull IncomingInventoryItemStatusDto valueOf(@NotNull InventoryItemStatus status) {
        return Objects.requireNonNull(ID_MAP.get(status), () -> String.format("Not implemented: %s", status));
    }

    public InventoryItemStatus getModelStatus() {
        return modelStatus;
    }
}
