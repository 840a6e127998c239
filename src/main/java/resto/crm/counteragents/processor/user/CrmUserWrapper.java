/*
 * Carries a user reference, the CRM modification type and the id of the CRM card chosen as the
 * user's authorization card. It is built either from incoming CRM data or from a stored
 * CrmUserMapping.
 */
package resto.crm.counteragents.processor.user;

import org.jetbrains.annotations.NotNull;

import resto.crm.counteragents.model.CrmCard;
import resto.crm.counteragents.processor.AbstractEnityWrapper;
import resto.crm.counteragents.processor.CrmModificationType;
import resto.db.ByValue;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.User;

/**
 * crm action + сам юсер + id карты авторизации
 */
@DataClass
public class CrmUserWrapper extends AbstractEnityWrapper<User> {

    private final Guid crmAuthCardId;

    @SuppressWarnings("UnusedDeclaration")
    protected CrmUserWrapper() {
        this.crmAuthCardId = null;
    }

    /**
     * The card id may be null. In that case createMappingIfNotExists links no card.
     */
    public CrmUserWrapper(@NotNull CrmModificationType actionType, @NotNull ByValue<User> user, Guid crmAuthCardId) {
        super(actionType, user);
        this.crmAuthCardId = crmAuthCardId;
    }

    public CrmUserWrapper(@NotNull CrmUserMapping mapping) {
        // Built from a stored mapping, this form uses the base constructor without a modification
        // type. The card id comes from the mapping's card and is null when none is linked.
        super(ByValue.wrap(mapping.getUser()));
        CrmCard crmCard = mapping.getCrmCard();
        this.crmAuthCardId = crmCard == null ? null : crmCard.getId();
    }

    public Guid getCrmAuthCardId() {
        return crmAuthCardId;
    }
}
