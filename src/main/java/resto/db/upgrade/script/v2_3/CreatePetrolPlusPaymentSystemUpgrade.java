/*
 * Creates the payment-system entity with the fixed id PETROLPLUS_PAYMENT_SYSTEM_ID only when
 * tryLoad finds none, so a rerun leaves an existing record and its names untouched.
 * createPaymentSystem builds the entity with a fixed internal name and display name and is
 * package-visible so it can be called directly.
 */
package resto.db.upgrade.script.v2_3;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Создание справочной записи PetrolPlus
 */
public class CreatePetrolPlusPaymentSystemUpgrade extends UpgradeScript {
    static final Guid PETROLPLUS_PAYMENT_SYSTEM_ID = Guid.named("paymentSystem_petrolPlusPaymentSystem");

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao xml = getXmlDao();
        XMLEntity paymentSystem = xml.tryLoad(PETROLPLUS_PAYMENT_SYSTEM_ID);
        if (paymentSystem == null) {
            xml.save(createPaymentSystem());
        }
    }

    @NotNull
    static XMLEntity createPaymentSystem() {
        final XMLEntity paymentSystem = XMLEntity.newEntity("PaymentSystem", PETROLPLUS_PAYMENT_SYSTEM_ID);
        paymentSystem.createProperty("name").setStringValue("petrolPlus");
        paymentSystem.createProperty("friendlyName").setStringValue("PetrolPlus");
        return paymentSystem;
    }
}
