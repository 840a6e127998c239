/*
 * Snapshot of a domain payment type, taken in the constructor and read-only afterwards except for
 * the marketing campaign ids, which the service assigns later.
 */
package resto.iikonet.rmsSettings.paymentTypes;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class PaymentType {
    private final UUID id;
    private final String code;
    private final String name;
    private final String comment;
    private final boolean combinable;
    /**
     * Holds the source entity's getRevision value, exposed under the external name.
     */
    private final int externalRevision;
    private final boolean deleted;
    /**
     * Stays null unless set; the service sets it only for IikoCard51PaymentType sources.
     */
    private UUID[] applicableMarketingCampaigns;

    public PaymentType(@NotNull resto.front.payment.PaymentType paymentType) {
        this.id = paymentType.getId().toUUID();
        this.code = paymentType.getCode();
        this.name = paymentType.getName();
        this.comment = paymentType.getComment();
        this.combinable = paymentType.isCombinable();
        this.externalRevision = paymentType.getRevision();
        this.deleted = paymentType.isDeleted();
    }

    public UUID getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    public boolean isCombinable() {
        return combinable;
    }

    public UUID[] getApplicableMarketingCampaigns() {
        return applicableMarketingCampaigns;
    }

    /**
     * Stores the caller's array reference, so later changes to that array show through the getter.
     */
    public void setApplicableMarketingCampaigns(UUID[] applicableMarketingCampaigns) {
        this.applicableMarketingCampaigns = applicableMarketingCampaigns;
    }

    public int getExternalRevision() {
        return externalRevision;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
