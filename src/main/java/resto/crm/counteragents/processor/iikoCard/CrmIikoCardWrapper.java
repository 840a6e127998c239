/*
 * Carries one iiko card id together with the modification action type kept by
 * CrmModificationEvent. It is built either with an explicit action type, or from a stored mapping
 * with IGNORE, or empty for deserialization.
 */
package resto.crm.counteragents.processor.iikoCard;

import javax.validation.constraints.NotNull;

import resto.crm.counteragents.processor.CrmModificationEvent;
import resto.crm.counteragents.processor.CrmModificationType;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * Информация об айко карте, проеденная из {@link CrmModificationEvent}
 *
 */
@DataClass
public class CrmIikoCardWrapper extends CrmModificationEvent {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid iikoCardId;

    /* для десериализации */
    protected CrmIikoCardWrapper() {
        // Used only on deserialization, where the field is filled afterwards; the null is not
        // meant to be read.
        this.iikoCardId = null;
    }

    public CrmIikoCardWrapper(@org.jetbrains.annotations.NotNull CrmModificationType actionType,
                              @org.jetbrains.annotations.NotNull Guid iikoCardId) {
        super(actionType);
        this.iikoCardId = iikoCardId;
    }

    public CrmIikoCardWrapper(@org.jetbrains.annotations.NotNull CrmIikoCardMapping mapping) {
        // Wrappers built from stored mappings always carry IGNORE.
        this(CrmModificationType.IGNORE, mapping.getIikoCardId());
    }

    @org.jetbrains.annotations.NotNull
    public Guid getIikoCardId() {
        return iikoCardId;
    }

}
