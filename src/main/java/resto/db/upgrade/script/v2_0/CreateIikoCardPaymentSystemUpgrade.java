/*
 * Creates the card payment system settings entity only when no entity with its fixed id exists
 * yet, so a repeated run leaves existing settings untouched.
 */
package resto.db.upgrade.script.v2_0;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class CreateIikoCardPaymentSystemUpgrade extends UpgradeScript {
    static final Guid IIKO_CARD_PAYMENT_SYSTEM_ID = Guid.named("paymentSystem_jettonPaymentSystem");
    /**
     * The existence check in runUpgradeScript and the new entity both use this fixed id, which
     * keeps reruns from saving a second copy.
     */
    static final Guid IIKO_CARD_SETTINGS_ID = Guid.named("settings_iikoCardPaymentSystem");

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();

        XMLEntity settings = dao.tryLoad(IIKO_CARD_SETTINGS_ID);
        if (settings == null) {
            dao.save(createSettings());
        }
    }

    @NotNull
    static XMLEntity createSettings() {
        XMLEntity settings = XMLEntity.newEntity("IikoCardSettings", IIKO_CARD_SETTINGS_ID);
        return settings;
    }
}
