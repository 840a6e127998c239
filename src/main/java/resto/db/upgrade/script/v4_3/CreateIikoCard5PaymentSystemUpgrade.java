/*
 * Saves a PaymentSystem entity for iikoCard5 with a fixed id, unless an entity with that id
 * already exists. The new entity gets equal created and modified times, a name and friendly name
 * of iikoCard5, and is marked external.
 */
package resto.db.upgrade.script.v4_3;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class CreateIikoCard5PaymentSystemUpgrade extends UpgradeScript {
    static final String IIKO_CARD_5 = "iikoCard5";
    /**
     * The id is built only from constant strings, so every run looks up and creates the same id.
     */
    static final Guid IIKO_CARD_5_PAYMENT_SYSTEM_ID = Guid.named(String.format("paymentSystem_%s%s", IIKO_CARD_5, "paymentSystem"));

    static final String CUSTOM_VALUE = "customValue";

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao xmlDao = getXmlDao();
        final XMLEntity paymentSystem = xmlDao.tryLoad(IIKO_CARD_5_PAYMENT_SYSTEM_ID);
        // An existing entity is left unchanged, so running the script again adds no duplicate.
        if (paymentSystem == null) {
            xmlDao.save(createPaymentSystem());
        }
    }

    @NotNull
    static XMLEntity createPaymentSystem() {
        final XMLEntity paymentSystem = XMLEntity.newEntity("PaymentSystem", IIKO_CARD_5_PAYMENT_SYSTEM_ID);
        // One Date instance is used for both timestamps, so created and modified are equal.
        final Date creationDate = new Date();

        paymentSystem.createProperty("modified").setDateValue(creationDate);
        paymentSystem.createProperty("created").setDateValue(creationDate);

        final XMLValue nameProperty = paymentSystem.createProperty("name");
        // Name and friendlyName are not plain strings. Each holds a nested customValue property
        // that carries the text.
        nameProperty.createProperty(CUSTOM_VALUE).setStringValue(IIKO_CARD_5);

        final XMLValue friendlyNameProperty = paymentSystem.createProperty("friendlyName");
        friendlyNameProperty.createProperty(CUSTOM_VALUE).setStringValue(IIKO_CARD_5);

        paymentSystem.createProperty("external").setBooleanValue(true);

        return paymentSystem;
    }
}
