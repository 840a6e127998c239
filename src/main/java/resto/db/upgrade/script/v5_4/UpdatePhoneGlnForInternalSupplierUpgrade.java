/*
 * For every store with a representative supplier, copies a GLN and a phone onto that supplier
 * entity. The phone comes from the JurPerson parent found through the store's npeParent. The GLN
 * comes from the store itself and falls back to that JurPerson. On replicating databases it also
 * registers User and its dependencies for forced replication, and it still runs the local update.
 */
package resto.db.upgrade.script.v5_4;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class UpdatePhoneGlnForInternalSupplierUpgrade extends UpgradeScript {
    private static final String JUR_PERSON_CLASS_NAME = "JurPerson";
    private static final String NPE_PARENT = "npeParent";
    private static final String GLN = "gln";
    private static final String PHONE = "phone";
    private static final String REPRESENTATIVE_SUPPLIER = "representativeSupplier";

    @Override
    public void runUpgradeScript()
            throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("User");
            addForcedReplicationUserDependencies();
        }

        for (XMLEntity store : getXmlDao().loadAll("Store")) {
            XMLValue supplier = store.tryGetProperty(REPRESENTATIVE_SUPPLIER);
            // Stores without the property, or with a null value in it, are skipped.
            if (supplier == null || supplier.isNull()) {
                continue;
            }
            Guid supplierId = supplier.getGuidValue();
            if (supplierId != null) {
                updatePhoneAndGln(supplierId, store);
            }
        }
    }

    /**
     * Does nothing when the store has no npeParent property. A missing JurPerson or null values
     * lead to null being written for gln or phone.
     */
    private void updatePhoneAndGln(@NotNull Guid supplierId, @NotNull XMLEntity store) {
        XMLValue corporatedEntity = store.tryGetProperty(NPE_PARENT);
        if (corporatedEntity != null) {
            XMLEntity jurPerson = getParentOfType(corporatedEntity.getGuidValue(), JUR_PERSON_CLASS_NAME);
            String gln;
            // A store with its own gln keeps it even if the JurPerson has a different one. A store
            // with a null gln takes the JurPerson's gln, or null if there is none.
            if (store.isPropertyNull(GLN)) {
                gln = jurPerson == null
                        ? null
                        : jurPerson.isPropertyNull(GLN)
                        ? null
                        : jurPerson.getProperty(GLN).getStringValue();
            } else {
                gln = store.getProperty(GLN).getStringValue();
            }
            String phone = jurPerson == null
                    ? null
                    : jurPerson.isPropertyNull(PHONE)
                    ? null
                    : jurPerson.getProperty(PHONE).getStringValue();

            XMLEntity supplier = getXmlDao().load(supplierId);

            // Both values are written even when null, replacing whatever the supplier held before.
            supplier.getOrCreateProperty(GLN).setStringValue(gln);
            supplier.getOrCreateProperty(PHONE).setStringValue(phone);
            getXmlDao().update(supplier);
        }
    }
}
