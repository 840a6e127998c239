/*
 * Copies the latest incoming-invoice price into SupplierInfo entities keyed by supplier, product
 * and container. runUpgradeScript first indexes existing non-deleted SupplierInfo entities in a
 * HashMap keyed by SupplierInfoItem. It then walks the SQL result, which holds one row per key,
 * and either updates costPrice on the matching entity or builds a new one. Every touched entity is
 * saved at once and logged, and SupplierInfo with its related classes is queued for forced
 * replication afterwards. Nothing changes if either invoice table is missing.
 */
package resto.db.upgrade.script.v3_3;

import com.google.common.collect.Collections2;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

/**
 * Закачка информации о поставщиках по "входящим накладным"
 *
 * Порядок:
 * 1. Обрабатываем все "входящие накладные", начиная с 01.01.2013, позиции которых без supplierProduct и с containerId
 * 2. Объединяем их по принципу supplier + product + supplierProduct + containerId, берём последнюю по времени, выбираем costPrice
 * 3. Если есть SupplierInfo по supplier + nativeProduct + containerId, то обновляем costPrice
 * 4. Если нет, то просто создаём
 */
public class AddSupplierInfosByIncomingInvoice extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * ROW_NUMBER numbers each supplier/product/supplierProduct/container group from the newest
     * dateIncoming down, and rn = 1 keeps only the newest row. For example, two invoice lines for
     * the same supplier, product and container yield one row carrying the later invoice's price.
     * Because supplierProduct is filtered to NULL, the groups are keyed by the same three values
     * as SupplierInfoItem, so no key repeats in the result. Column 2 is the product name from the
     * product entity's XML and is used only for logging.
     */
    private static final String SELECT_SUPPLIER_INFO_FROM_INCOMING_INVOICES = "\n" +
            "SELECT grii.supplier,                                                                           \n" +
            "       (SELECT CAST(xml AS XML).query('r/name/node()') FROM entity WHERE id = grii.product),    \n" +
            "       grii.product,                                                                            \n" +
            "       grii.price,                                                                              \n" +
            "       grii.containerId                                                                         \n" +
            "  FROM (SELECT nii.*,                                                                           \n" +
            "               ROW_NUMBER() OVER (                                                              \n" +
            "                 PARTITION BY nii.supplier, nii.product, nii.supplierProduct, nii.containerId   \n" +
            "                     ORDER BY nii.dateIncoming DESC) AS rn                                      \n" +
            "         FROM (SELECT ii.documentNumber,                                                        \n" +
            "                      ii.id,                                                                    \n" +
            "                      ii.supplier,                                                              \n" +
            "                      ii.dateIncoming,                                                          \n" +
            "                      iii.product,                                                              \n" +
            "                      iii.supplierProduct,                                                      \n" +
            "                      iii.containerId,                                                          \n" +
            "                      iii.price                                                                 \n" +
            "                 FROM IncomingInvoice ii JOIN IncomingInvoiceItem iii ON ii.id = iii.invoice_id \n" +
            "                WHERE dateIncoming >= CONVERT(DATETIME, '01.01.2013', 104)                      \n" +
            "                  AND iii.supplierProduct IS NULL and ii.supplier is not null                   \n" +
            "                  AND iii.containerId IS NOT NULL) nii                                          \n" +
            "              ) grii WHERE rn = 1                                                               \n";

    @Override
    public void runUpgradeScript() throws Exception {
        // The query reads both tables, so without either there is nothing to import and the data
        // is left untouched.
        if(!DBUtil.tableExists(getConnection(), "IncomingInvoice") || !DBUtil.tableExists(getConnection(), "IncomingInvoiceItem")) {
            return;
        }

        List<XMLEntity> entities = getXmlDao().loadAllNotDeleted("SupplierInfo");
        // Collections2.filter returns a lazy view. Entities missing any of the three key
        // properties are dropped here, so they are never matched or updated below.
        Collection<XMLEntity> supplierInfoList = Collections2.filter(entities, candidate ->
                !candidate.isPropertyNull("supplier") && !candidate.isPropertyNull("nativeProduct") && !candidate.isPropertyNull("containerId"));

        Map<SupplierInfoItem, XMLEntity> supplierInfoMap = new HashMap<>();
        for(XMLEntity entity: supplierInfoList) {
            XMLValue supplier = entity.getProperty("supplier");
            XMLValue nativeProduct = entity.getProperty("nativeProduct");
            XMLValue container = entity.getProperty("containerId");
            SupplierInfoItem infoItem = new SupplierInfoItem(
                    Objects.requireNonNull(supplier.getGuidValue()),
                    Objects.requireNonNull(nativeProduct.getGuidValue()),
                    Objects.requireNonNull(container.getGuidValue()));
            // If two SupplierInfo entities share a key, put keeps the later one in iteration
            // order, and only that one receives the new price.
            supplierInfoMap.put(infoItem, entity);
        }

        DBUtil.prepareAndExecuteQuery(getConnection(), SELECT_SUPPLIER_INFO_FROM_INCOMING_INVOICES, resultSet -> {
            while (resultSet.next()) {
                Guid supplierId = Guid.fromByteArray(resultSet.getBytes(1));
                String productName = resultSet.getString(2);
                Guid productId = Guid.fromByteArray(resultSet.getBytes(3));
                BigDecimal price = resultSet.getBigDecimal(4);
                Guid containerId = Guid.fromByteArray(resultSet.getBytes(5));

                // Objects.requireNonNull throws if any key column produced null, which stops the
                // script inside the result-set callback rather than looking up a partial key.
                XMLEntity supplierInfo = supplierInfoMap.get(new SupplierInfoItem(
                        Objects.requireNonNull(supplierId),
                        Objects.requireNonNull(productId),
                        Objects.requireNonNull(containerId)));

                // One timestamp per row, so a new entity gets identical created and modified
                // values.
                Date creationDate = new Date();
                if(supplierInfo == null) {
                    // The new entity is not added to supplierInfoMap. That is harmless because the
                    // query returns each key at most once.
                    supplierInfo = XMLEntity.newEntity("SupplierInfo", Guid.next());
                    supplierInfo.setDeleted(false);
                    supplierInfo.createProperty("modified").setDateValue(creationDate);
                    supplierInfo.createProperty("created").setDateValue(creationDate);
                    supplierInfo.createProperty("supplierProduct").setGuidValue(null);
                    supplierInfo.createProperty("supplier").setGuidValue(supplierId);
                    supplierInfo.createProperty("nativeProduct").setGuidValue(productId);
                    supplierInfo.createProperty("containerId").setGuidValue(containerId);
                    supplierInfo.createProperty("costPrice").setBigDecimalValue(price);
                    supplierInfo.createProperty("allowablePriceDeviation").setBigDecimalValue(new BigDecimal(10));
                }
                else {
                    // Only costPrice and modified change on an existing entity;
                    // allowablePriceDeviation and the other properties keep their stored values.
                    supplierInfo.getProperty("costPrice").setBigDecimalValue(price);
                    supplierInfo.getProperty("modified").setDateValue(creationDate);
                }

                // One saveOrUpdate call per result row persists both the freshly built entity and
                // the updated one.
                getXmlDao().saveOrUpdate(supplierInfo);
                LOG.info(String.format("SupplierInfo: id = %s, supplier = %s, nativeProduct = %s (%s), containerId = %s, costPrice = %s",
                        supplierInfo.getId(), supplierId, productId, productName, containerId, price));
            }
        });

        // Runs after all saves whenever isReplicatingRMS() is true, whether or not any row was
        // written.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("SupplierInfo", true, false);
            addForcedReplicationClass("User", true, false);
            addForcedReplicationClass("Product", true, false);
            addForcedReplicationClass("ProductGroup", true, false);
            addForcedReplicationClass("MeasureUnit", true, false);
        }
    }

    /**
     * Map key: two items are equal when the supplier, native product and container Guids all
     * match. Keys built from query columns therefore find entities indexed from XML properties.
     */
    public static class SupplierInfoItem {
        @NotNull
        private final Guid supplierId;
        @NotNull
        private final Guid nativeProductId;
        @NotNull
        private final Guid containerId;

        /**
         * The fields are not null-checked here. equals and hashCode dereference them, so callers
         * wrap each argument in Objects.requireNonNull.
         */
        public SupplierInfoItem(@NotNull Guid supplierId, @NotNull Guid nativeProductId, @NotNull Guid containerId) {
            this.supplierId = supplierId;
            this.nativeProductId = nativeProductId;
            this.containerId = containerId;
        }

        @NotNull
        public Guid getSupplierId() {
            return supplierId;
        }

        @NotNull
        public Guid getNativeProductId() {
            return nativeProductId;
        }

        @NotNull
        public Guid getContainerId() {
            return containerId;
        }

        @Override
        public int hashCode() {
            // Combines the same three fields that equals compares, with multiplier 31, so equal
            // items always hash alike.
            int result = supplierId.hashCode();
            result = 31 * result + nativeProductId.hashCode();
            result = 31 * result + containerId.hashCode();
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if(this == obj) {
                return true;
            }
            // Comparing getClass() instead of using instanceof means a subclass instance never
            // equals a SupplierInfoItem.
            if(obj == null || getClass() != obj.getClass()) {
                return false;
            }

            SupplierInfoItem other = (SupplierInfoItem) obj;
            if(!supplierId.equals(other.supplierId)) {
                return false;
            }
            if(!nativeProductId.equals(other.nativeProductId)) {
                return false;
            }
            if(!containerId.equals(other.containerId)) {
                return false;
            }
            return true;
        }
    }
}
