/*
 * Removes the stored settings and fields of a discontinued integration in four independent passes
 * run in a fixed order. The passes delete every entity of one settings type, strip a payment-code
 * property from four payment-type kinds, clear the localization resource ids on five predefined
 * entities, and remove an automation option from DeliverySettings. Each pass checks what exists
 * before changing it.
 */
package resto.db.upgrade.script.v9_3;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class DeletePlaziusUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        deleteIikoNetSettings();
        deletePaymentTypeField();
        disableEntitiesLocalization();
        deleteDeliverySettingsField();
    }

    private void deleteIikoNetSettings() {
        for (XMLEntity iikoNetSettings : getXmlDao().iterateAll("IikoNetSettings")) {
            getXmlDao().delete(iikoNetSettings);
        }
    }

    private void deletePaymentTypeField() {
        for (XMLEntity nonCashPaymentType : getXmlDao().iterateAll("ExternalApiPaymentType",
                "IikoCard51PaymentType",
                "NonCashPaymentType",
                "VoucherPaymentType")) {
            // The entity is saved even when tryDeleteProperty found nothing, unlike the delivery
            // pass, which saves only on a true result.
            nonCashPaymentType.tryDeleteProperty("iikoNetPaymentCode");
            getXmlDao().updateWithSameRevision(nonCashPaymentType);
        }
    }

    private void disableEntitiesLocalization() {
        // The ids are built with Guid.named from fixed strings, so each entity is loaded directly
        // by id; the Set drops any duplicates.
        Set<Guid> predefinedIds = Stream.of(
                Guid.named("PlaziusBonusPaymentType"),
                Guid.named("PlaziusMobilePaymentType"),
                Guid.named("PlaziusProductGroup"),
                Guid.named("PlaziusActivationProduct"),
                Guid.named("PlaziusReplenishProduct")).collect(Collectors.toSet());

        for (Guid entityId : predefinedIds) {
            XMLEntity xmlEntity = getXmlDao().tryLoad(entityId);
            // A predefined entity that is not in this database is skipped.
            if (xmlEntity == null)
                continue;

            XMLValue nameProperty = xmlEntity.tryGetProperty("name");
            if (nameProperty == null || nameProperty.isNull()) {
                continue;
            }

            XMLValue defaultResourceId = nameProperty.tryGetProperty("defaultResourceId");
            // Either resource id may be absent and only the ones present are nulled, but the
            // entity is updated whenever its name is non-null.
            if (defaultResourceId != null) {
                defaultResourceId.makeNull();
            }

            XMLValue currentResourceId = nameProperty.tryGetProperty("currentResourceId");
            if (currentResourceId != null) {
                currentResourceId.makeNull();
            }

            getXmlDao().update(xmlEntity);
        }
    }

    private void deleteDeliverySettingsField() {
        for (XMLEntity xmlEntity : getXmlDao().iterateAll("DeliverySettings")) {
            // The boolean result decides the save, so entities without the option are not
            // rewritten.
            if (xmlEntity.tryDeleteProperty("iikoNetAutomationOption")) {
                getXmlDao().update(xmlEntity);
            }
        }
    }
}
