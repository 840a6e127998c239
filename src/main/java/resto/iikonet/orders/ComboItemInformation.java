/*
 * Identifies where a dish sits inside a combo by three UUIDs: comboId, comboSourceId and groupId.
 * All three are set once and have no setters.
 */
package resto.iikonet.orders;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Информация о блюде внутри комбо
 */
public class ComboItemInformation {

    @NotNull
    private UUID comboId;
    @NotNull
    private UUID comboSourceId;
    @NotNull
    private UUID groupId;

    public ComboItemInformation(@NotNull UUID comboId, @NotNull UUID comboSourceId, @NotNull UUID groupId) {
        this.comboId = comboId;
        this.comboSourceId = comboSourceId;
        this.groupId = groupId;
    }

    @NotNull
    public UUID getComboId() {
        return comboId;
    }

    @NotNull
    public UUID getComboSourceId() {
        return comboSourceId;
    }

    @NotNull
    public UUID getGroupId() {
        return groupId;
    }
}
