/*
 * Settings of importing cash sessions from external systems, set in mapping-config.xml: whether
 * an already imported session is imported again, whether several configurable payment types may
 * be combined in one order, and whether duplicated mapping keys are allowed.
 */
package resto.transfer.settings;

import org.jetbrains.annotations.Nullable;

public class ImportSessionConfig {

    @Nullable
    private Boolean reimportSession;

    @Nullable
    private Boolean allowCombineForConfigurablePaymentType;

    private boolean allowKeyDuplication;

    @Nullable
    public Boolean getReimportSession() {
        return reimportSession;
    }

    public void setReimportSession(@Nullable Boolean reimportSession) {
        this.reimportSession = reimportSession;
    }

    @Nullable
    public Boolean isAllowCombineForConfigurablePaymentType() {
        return allowCombineForConfigurablePaymentType;
    }

    public void setAllowCombineForConfigurablePaymentType(@Nullable Boolean allowCombineForConfigurablePaymentType) {
        this.allowCombineForConfigurablePaymentType = allowCombineForConfigurablePaymentType;
    }

    public boolean isAllowKeyDuplication() {
        return allowKeyDuplication;
    }

    public void setAllowKeyDuplication(boolean allowKeyDuplication) {
        this.allowKeyDuplication = allowKeyDuplication;
    }

    @Override
    public String toString() {
        return "ImportSessionConfig{reimportSession=" + reimportSession
                + ", allowCombineForConfigurablePaymentType=" + allowCombineForConfigurablePaymentType
                + ", allowKeyDuplication=" + allowKeyDuplication + "}";
    }
}
