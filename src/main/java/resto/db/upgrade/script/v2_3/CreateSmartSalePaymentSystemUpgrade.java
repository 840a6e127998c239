/*
 * Creates the payment-system entity with the fixed id SMART_SALE_PAYMENT_SYSTEM_ID only when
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
 * Создание справочной записи SmartSale
 */
public class CreateSmartSalePaymentSystemUpgrade extends UpgradeScript {
    static final Guid SMART_SALE_PAYMENT_SYSTEM_ID = Guid.named("paymentSystem_smartsalePaymentSystem");

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao xml = getXmlDao();
        XMLEntity paymentSystem = xml.tryLoad(SMART_SALE_PAYMENT_SYSTEM_ID);
        if (paymentSystem == null) {
            xml.save(createPaymentSystem());
        }
    }

    @NotNull
    static XMLEntity createPaymentSystem() {
        final XMLEntity paymentSystem = XMLEntity.newEntity("PaymentSystem", SMART_SALE_PAYMENT_SYSTEM_ID);
        paymentSystem.createProperty("name").setStringValue("smartsale");
        paymentSystem.createProperty("friendlyName").setStringValue("Smart Sale");
        return paymentSystem;
    }
}
