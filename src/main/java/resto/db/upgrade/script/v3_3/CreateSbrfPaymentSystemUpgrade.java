/*
 * Makes sure a PaymentSystem entity with the fixed id SBRF_PAYMENT_SYSTEM_ID exists.
 * runUpgradeScript looks it up and saves the entity from createPaymentSystem only when tryLoad
 * returns null, so a later run changes nothing.
 */
package resto.db.upgrade.script.v3_3;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Создание платёжной системы Сбербанк, если её ещё нет
 */
public class CreateSbrfPaymentSystemUpgrade extends UpgradeScript {
    static final Guid SBRF_PAYMENT_SYSTEM_ID = Guid.named("paymentSystem_sbrfPaymentSystem");

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();

        final XMLEntity paymentSystem = dao.tryLoad(SBRF_PAYMENT_SYSTEM_ID);

        if(paymentSystem == null) {
            dao.save(createPaymentSystem());
        }
    }

    @NotNull
    static XMLEntity createPaymentSystem() {
        // The entity carries the same id that tryLoad checks, which keeps later runs from saving a
        // second copy.
        final XMLEntity paymentSystem = XMLEntity.newEntity("PaymentSystem", SBRF_PAYMENT_SYSTEM_ID);
        paymentSystem.createProperty("name").setStringValue("sbrf");
        paymentSystem.createProperty("friendlyName").setStringValue("Сбербанк");

        return paymentSystem;
    }
}
