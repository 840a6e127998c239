/*
 * Resource keys of the texts of the OLAP reports: one constant per message of the RestoOlapResources .resx resources, whose
 * resource id is the constant's name. The text is looked up through LocalizationUtil.
 */
package resto.localization.generated;

import org.jetbrains.annotations.NotNull;

import resto.localization.LocalizedMessages;

public enum RestoOlapResources implements LocalizedMessages {
    OlapReportValue_delivery_order,
    OlapReportValue_delivery_pickup,
    transactionsOlapConfig_TransactionType_Code;

    @NotNull
    @Override
    public String getResId() {
        return name();
    }
}
