/*
 * Makes sure the predefined iikoCard 5.1 PaymentSystem entity exists, creating and saving it under
 * its fixed guid if it is not found.
 */
package resto.db.upgrade.script.v5_0;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class CreateIikoCard51PaymentSystemUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = this.getXmlDao();
        // tryLoad returning null is the only case that triggers creation, so an existing entity is
        // never overwritten or changed.
        XMLEntity paymentSystem = dao.tryLoad(PredefinedGuids.PAYMENT_SYSTEM_IIKO_CARD_51.getId());
        if (paymentSystem == null) {
            paymentSystem = createPaymentSystem();
            dao.save(paymentSystem);
        }
    }

    @NotNull
    static XMLEntity createPaymentSystem() {
        // The entity id comes from the predefined guid, which is also the id the lookup above
        // uses.
        XMLEntity result = XMLEntity.newEntity("PaymentSystem", PredefinedGuids.PAYMENT_SYSTEM_IIKO_CARD_51.getId());
        // created and modified get the same Date object, so both timestamps are equal.
        Date now = new Date();
        result.createProperty("modified").setDateValue(now);
        result.createProperty("created").setDateValue(now);
        // name is the predefined system name, while friendlyName is the fixed text iikoCard5.
        result.createOrUpdateLocalizableProperty("name", PredefinedGuids.PAYMENT_SYSTEM_IIKO_CARD_51.getSystemName(), null);
        result.createOrUpdateLocalizableProperty("friendlyName", "iikoCard5", null);
        return result;
    }
}
