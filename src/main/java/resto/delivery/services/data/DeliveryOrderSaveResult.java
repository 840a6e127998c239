/*
 * Result of saving a delivery order from a call center: empty when the order was saved, or the
 * conflict message when a newer version of the order was already stored and the edit went to a
 * draft.
 */
package resto.delivery.services.data;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

@DataClass
public class DeliveryOrderSaveResult {

    @Nullable
    private String conflict;

    public boolean isInConflict() {
        return conflict != null;
    }

    @Nullable
    public String getConflict() {
        return conflict;
    }

    public void setConflict(@Nullable String conflict) {
        this.conflict = conflict;
    }
}
