/*
 * Creates the SupplierPriceList and SupplierPriceListItem tables when missing and moves supplier
 * price data out of SupplierInfo XML entities into them. SupplierInfo records with a non-null
 * supplierProduct are grouped by supplier. Each supplier gets one price list row, then one item
 * row per record, and the moved records are deleted. Lists are inserted before their items. Each
 * insert step first counts existing rows by list id, so running the script again skips lists and
 * items already written.
 */
package resto.db.upgrade.script.v3_9;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.utils.DateUtils;

// создаем таблицы для прайс листов поставщика
// и переносим данные из рода SupplierInfo

public class SupplierPriceListHistoryUpgrade extends UpgradeScript {
    /**
     * Header rows written by createPriceLists; supplier is the only NOT NULL reference, while
     * user, node and date columns may stay NULL.
     */
    public static final String CREATE_PRICELIST_TABLE_SQL =
            "CREATE TABLE SupplierPriceList (           id UNIQUEIDENTIFIER NOT NULL,              revision INT NOT NULL,                     lastModifyNode UNIQUEIDENTIFIER NULL,      dateCreated DATETIME NULL,                 userCreated UNIQUEIDENTIFIER NULL,         dateFrom DATETIME NULL,                    dateTo DATETIME NULL,                      dateModified DATETIME NULL,                userModified UNIQUEIDENTIFIER NULL,        supplier UNIQUEIDENTIFIER NOT NULL         PRIMARY KEY NONCLUSTERED ( id ASC ))       ";

    /**
     * Items link to their header through priceList. containerId and nativeProduct are declared NOT
     * NULL, while the other references and amounts may be NULL.
     */
    public static final String CREATE_PRICELIST_ITEM_TABLE_SQL =
            "CREATE TABLE SupplierPriceListItem (         id UNIQUEIDENTIFIER NOT NULL,                allowablePriceDeviation NUMERIC(19, 9) NULL, containerId UNIQUEIDENTIFIER NOT NULL,       costPrice NUMERIC(19, 9) NULL,               nativeProduct UNIQUEIDENTIFIER NOT NULL,     supplierProduct UNIQUEIDENTIFIER NULL,       priceList UNIQUEIDENTIFIER NULL              PRIMARY KEY NONCLUSTERED (id ASC))           ";

    @Override
    public void runUpgradeScript() throws Exception {
        // An existing table is only logged and kept as it is; copyData runs in either case.
        if (!DBUtil.tableExists(getConnection(), "SupplierPriceList")) {
            executeUpdate(CREATE_PRICELIST_TABLE_SQL);
        } else {
            log().warn.format("Table SupplierPriceList already exists");
        }
        if (!DBUtil.tableExists(getConnection(), "SupplierPriceListItem")) {
            executeUpdate(CREATE_PRICELIST_ITEM_TABLE_SQL);
        } else {
            log().warn.format("Table SupplierPriceListItem already exists");
        }
        copyData();
    }

    private void copyData() {
        final List<XMLEntity> supplierInfoCollection = getXmlDao().loadAll("SupplierInfo");
        final List<XMLEntity> toProcessCollection = new ArrayList<>();

        for (XMLEntity supplierInfo : supplierInfoCollection) {

            // Records with a present, non-null supplierProduct are moved. A present but null
            // supplierProduct is deleted from the XML and the record is saved but stays in
            // SupplierInfo. Records with no such property are left unchanged.
            if (!supplierInfo.isPropertyNull("supplierProduct")) {
                toProcessCollection.add(supplierInfo);
            } else if (supplierInfo.hasProperty("supplierProduct")) {
                supplierInfo.deleteProperty("supplierProduct");
                getXmlDao().update(supplierInfo);
            }
        }

        //создаем прайс поставщика
        final Multimap<Guid, XMLEntity> supplierPriceMap =
                Multimaps.index(toProcessCollection, supplierXml -> Objects.requireNonNull(supplierXml.getProperty("supplier").getGuidValue()));

        // The grouping above keys records by supplier guid and throws before any row is written if
        // a record has no supplier. Each list id is computed by Guid.named from the supplier id's
        // string, and both existence checks look rows up by this id.
        final Map<Guid, Guid> supplierToPriceListIdMap = new HashMap<>();
        for (Guid supplierId : supplierPriceMap.keySet()) {
            supplierToPriceListIdMap.put(supplierId, Guid.named(supplierId.toString()));
        }

        // Lists go first so that every item's priceList names a header row.
        createPriceLists(supplierToPriceListIdMap);
        createPriceListItems(supplierPriceMap, supplierToPriceListIdMap);

        // удаляем старые SupplierInfo
        for (XMLEntity supplierInfo : toProcessCollection) {
            // Every moved record is deleted, including those whose list or items were skipped
            // because rows already existed.
            getXmlDao().delete(supplierInfo);
        }

    }

    /**
     * Works per supplier group: counts the items already linked to the group's list and inserts
     * one row per SupplierInfo record, skipping records whose item is already present.
     */
    private void createPriceListItems(Multimap<Guid, XMLEntity> supplierPriceMap, Map<Guid, Guid> supplierToPriceListIdMap) {
        for (Map.Entry<Guid, Collection<XMLEntity>> entry : supplierPriceMap.asMap().entrySet()) {
            final Guid supplierId = entry.getKey();
            final Guid priceListId = supplierToPriceListIdMap.get(supplierId);
            final Collection<XMLEntity> priceXmlCollection = entry.getValue();

            final int priceListItemCount =
                    Objects.requireNonNull(DBUtil.callQuery(getConnection(),
                            "SELECT COUNT (*) FROM SupplierPriceListItem WHERE priceList = ?",
                            rs -> {
                                // An empty result set counts as zero; requireNonNull stops a null
                                // result from reaching the int unboxing.
                                if (rs.next()) {
                                    return rs.getInt(1);
                                }
                                return 0;
                            }, priceListId.toString()));


            // When items already exist, each record is checked and only missing items are
            // inserted, so a partially written group is completed.
            if (priceListItemCount != 0) {
                log().warn.format("SupplierPriceListItems for SupplierPriceList %s (supplier: %s) already exists. Skipping existing items..",
                        priceListId, supplierId);
            }

            for (XMLEntity priceXml : priceXmlCollection) {
                final XMLValue nativeProductProperty = priceXml.tryGetProperty("nativeProduct");
                final XMLValue supplierProductProperty = priceXml.tryGetProperty("supplierProduct");
                final XMLValue containerProperty = priceXml.tryGetProperty("containerId");
                final XMLValue costPriceProperty = priceXml.tryGetProperty("costPrice");
                final XMLValue allowablePriceDeviationProperty = priceXml.tryGetProperty("allowablePriceDeviation");

                // Each value is null when isPropertyNull reports the property null; otherwise the
                // earlier tryGetProperty result must be present, or requireNonNull throws.
                final Guid nativeProductId = priceXml.isPropertyNull("nativeProduct") ? null : Objects.requireNonNull(nativeProductProperty).getGuidValue();
                final Guid supplierProductId = priceXml.isPropertyNull("supplierProduct") ? null : Objects.requireNonNull(supplierProductProperty).getGuidValue();
                final Guid containerId = priceXml.isPropertyNull("containerId") ? null : Objects.requireNonNull(containerProperty).getGuidValue();
                final BigDecimal costPrice = priceXml.isPropertyNull("costPrice") ? null : Objects.requireNonNull(costPriceProperty).getBigDecimalValue();
                final BigDecimal allowablePriceDeviation = priceXml.isPropertyNull("allowablePriceDeviation") ? null : Objects.requireNonNull(allowablePriceDeviationProperty).getBigDecimalValue();

                if (priceListItemCount != 0
                        && priceListItemExists(priceListId, nativeProductId, supplierProductId, containerId)) {
                    continue;
                }

                // Every item gets a fresh Guid.next id, so only the existence checks above prevent
                // repeats. Guids are bound as strings or NULL, and the BigDecimal amounts are
                // passed as they are.
                new QueryBuilder("INSERT INTO SupplierPriceListItem " +
                        "                 (id                                     " +
                        "                 ,nativeProduct                          " +
                        "                 ,supplierProduct                        " +
                        "                 ,containerId                            " +
                        "                 ,costPrice                              " +
                        "                 ,allowablePriceDeviation                " +
                        "                 ,priceList)                             " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?)      ",
                        Guid.next().toString(),
                        nativeProductId != null ? nativeProductId.toString() : null,
                        supplierProductId != null ? supplierProductId.toString() : null,
                        containerId != null ? containerId.toString() : null,
                        costPrice,
                        allowablePriceDeviation,
                        priceListId.toString())
                        .executeUpdate(getConnection());
            }
        }
    }

    private boolean priceListItemExists(Guid priceListId, Guid nativeProductId, Guid supplierProductId, Guid containerId) {
        if (nativeProductId == null || supplierProductId == null || containerId == null) {
            return false;
        }
        final int count =
                Objects.requireNonNull(DBUtil.callQuery(getConnection(),
                        "SELECT COUNT (*) FROM SupplierPriceListItem WHERE priceList = ? AND nativeProduct = ? AND supplierProduct = ? AND containerId = ?",
                        rs -> {
                            if (rs.next()) {
                                return rs.getInt(1);
                            }
                            return 0;
                        }, priceListId.toString(), nativeProductId.toString(), supplierProductId.toString(), containerId.toString()));
        return count != 0;
    }

    /**
     * Inserts one header per supplier whose list id is not yet present. Revision is 0, and
     * lastModifyNode, userCreated and userModified are NULL. dateCreated and dateModified are the
     * current date, and the list is valid from the start of the earliest invoice day to
     * DateUtils.MAX_DATE.
     */
    private void createPriceLists(Map<Guid, Guid> supplierToPriceListIdMap) {
        // Computed once before the loop, so every list created in this run shares the same
        // dateFrom and creation date.
        final Date minInvoiceDate = getMinInvoiceDate();
        final java.sql.Date currDate = new java.sql.Date(new Date().getTime());

        for (Map.Entry<Guid, Guid> entry : supplierToPriceListIdMap.entrySet()) {
            final Guid supplierId = entry.getKey();
            final Guid priceListId = entry.getValue();

            final int priceListCount =
                    Objects.requireNonNull(DBUtil.callQuery(getConnection(),
                            "SELECT COUNT (*) FROM SupplierPriceList WHERE id = ?",
                            rs -> {
                                if (rs.next()) {
                                    return rs.getInt(1);
                                }
                                return 0;
                            }, priceListId.toString()));


            // A list with this id is left untouched, and its supplier gets no new header.
            if (priceListCount != 0) {
                log().warn.format("SupplierPriceList %s (supplier: %s) already exists. Skipping it..",
                        priceListId, supplierId);
                continue;
            }

            new QueryBuilder("INSERT INTO SupplierPriceList " +
                                "                (id                   " +
                                "                ,lastModifyNode       " +
                                "                ,revision             " +
                                "                ,dateCreated          " +
                                "                ,userCreated          " +
                                "                ,dateFrom             " +
                                "                ,dateTo               " +
                                "                ,dateModified         " +
                                "                ,userModified         " +
                                "                ,supplier)                  " +
                                "VALUES (?, null, 0, ?, null, ?, ?, ?, null, ?)",
                            priceListId.toString(),
                            currDate,
                            new java.sql.Date(minInvoiceDate.getTime()),
                            new java.sql.Date(DateUtils.MAX_DATE.getTime()),
                            currDate,
                            supplierId.toString())
                    .executeUpdate(getConnection());

        }
    }

    /**
     * Takes the earliest IncomingInvoice.dateIncoming, passing new Date() to uniqueResult as the
     * default value, then moves the result to the start of its day with DateUtils.toStartOfTheDay.
     */
    private Date getMinInvoiceDate() {
        Date minInvoiceDate =
                new QueryBuilder("SELECT MIN(dateIncoming) FROM IncomingInvoice")
                    .uniqueResult(getConnection(), new Date());
        minInvoiceDate = DateUtils.toStartOfTheDay(minInvoiceDate);
        return minInvoiceDate;
    }

}
