/*
 * Adds the "trpos" payment system entity with a fixed id, but only when loading that id returns
 * nothing, so the script can run again without duplicating or overwriting it.
 */
package resto.db.upgrade.script.v2_0;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class CreateTrposPaymentSystemUpgrade extends UpgradeScript {
    static final Guid TRPOS_PAYMENT_SYSTEM_ID = Guid.named("paymentSystem_trposPaymentSystem");

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        XMLEntity paymentSystem = dao.tryLoad(TRPOS_PAYMENT_SYSTEM_ID);
        if (paymentSystem == null) {
            dao.save(createPaymentSystem());
        }
    }

    @NotNull
    static XMLEntity createPaymentSystem() {
        // The entity gets only a name and a display name; it is created with the same fixed id
        // that runUpgradeScript checks.
        final XMLEntity paymentSystem = XMLEntity.newEntity("PaymentSystem", TRPOS_PAYMENT_SYSTEM_ID);
        paymentSystem.createProperty("name").setStringValue("trpos");
        paymentSystem.createProperty("friendlyName").setStringValue("TRPOS");
        return paymentSystem;
    }
}
