/*
 * Regional features switched by the bit mask of the REGIONAL_FEATURES module: index is the bit
 * number in that mask; enabledWhenModuleIsMissing is the feature's state when the license carries
 * no mask.
 */
package resto.licensing;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum RegionalFeatureId {
    EGAIS(0, true),
    UAE_ADDRESSING_SYSTEM(1, false),
    ENFORCE_BELARUS_FISCALIZATION(2, false),
    ENFORCE_TRANFER_ORDERS_ON_SESSION_CLOSE(3, false),
    GDPR_CONSENT_REQUIRED(4, false),
    GDPR_CONSENT_BY_DEFAULT(5, false),
    IT_EINVOICE(6, false),
    USE_CALCULATED_PREPAY_TAX_CATEGORY(7, false);

    private final int index;
    private final boolean enabledWhenModuleIsMissing;

    RegionalFeatureId(int index, boolean enabledWhenModuleIsMissing) {
        this.index = index;
        this.enabledWhenModuleIsMissing = enabledWhenModuleIsMissing;
    }

    public int getIndex() {
        return index;
    }

    public boolean isEnabledWhenModuleIsMissing() {
        return enabledWhenModuleIsMissing;
    }
}
