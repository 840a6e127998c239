/*
 * Deletes every SupplierInfo whose nativeProduct lookup yields null or whose product has type
 * OUTER. Entries whose product has no type, or any other type, are kept. All entities are loaded
 * once, and each delete is issued while iterating that loaded list.
 */
package resto.db.upgrade.script.v2_2;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class DeleteSupplierInfoWithOuterNativeProduct extends UpgradeScript {

    public static final String OUTER = "OUTER";

    @Override
    public void runUpgradeScript() throws Exception {
        deleteSupplierInfoWithOuterNativeProduct();
    }

    private void deleteSupplierInfoWithOuterNativeProduct() {
        final XMLEntityDao dao = getXmlDao();

        final List<XMLEntity> entities = dao.loadAll("SupplierInfo");
        for (XMLEntity entity : entities) {
            final XMLEntity nativeProductProperty = dao.tryGetXMLEntityProperty(entity, "nativeProduct");
            // Any case where tryGetXMLEntityProperty returns null counts as a missing product, and
            // the entry is removed.
            if (nativeProductProperty == null) {
                dao.delete(entity);
                continue;
            }

            final XMLValue type = nativeProductProperty.tryGetProperty("type");
            // Without a type property the product cannot be classed as OUTER, so the entry stays.
            if (type == null) {
                continue;
            }
            // The constant comes first, so a null string value compares as false instead of
            // throwing.
            final boolean isOuterNativeProduct = OUTER.equals(type.getStringValue());
            if (isOuterNativeProduct) {
                dao.delete(entity);
            }
        }
    }

    /**
     * The id names both deletion cases handled by this script.
     */
    @Override
    public @NotNull String getId() { return "DeleteSupplierInfoWithNullAndOuterNativeProduct"; }

}
