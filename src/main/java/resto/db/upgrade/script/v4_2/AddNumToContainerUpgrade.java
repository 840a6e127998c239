/*
 * Gives a num to every container of every Product that lacks one, then asks chain replication for
 * Product and related reference classes. Each product's containers are scanned twice. The first
 * pass finds the highest purely numeric num. The second pass gives each container with an absent,
 * null or empty num the next number above that maximum. A product is saved only when the second
 * pass assigned at least one number.
 */
package resto.db.upgrade.script.v4_2;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

public class AddNumToContainerUpgrade extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao xmlDao = getXmlDao();
        for (XMLEntity xmlProduct : xmlDao.loadAll("Product")) {
            upgradeProductContainers(xmlDao, xmlProduct);
        }
        // Only a replicating RMS forces these classes, so the renumbered products and the
        // reference data they point to are requested from the chain.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Product");
            addForcedReplicationClass("ProductCategory");
            addForcedReplicationClass("SourceNature");
            addForcedReplicationClass("TaxCategory");
            addForcedReplicationClass("AccountingCategory");
            addForcedReplicationClass("MeasureUnit");
            addForcedReplicationClass("CookingPlaceType");
        }
    }

    private static void upgradeProductContainers(@NotNull final XMLEntityDao xmlDao, @NotNull final XMLEntity xmlProduct) {
        boolean changed = false;
        final XMLValue xmlContainers = xmlProduct.tryGetProperty("containers");
        // A product with no containers property, or a null one, is skipped and never saved.
        if (!(xmlContainers == null || xmlContainers.isNull())) {
            int numCounter = 0;
            for (XMLValue xmlContainer : xmlContainers.getCollectionValue()) {
                final XMLValue xmlNum = xmlContainer.tryGetProperty("num");
                // Only a num whose text matches DecimalUtils.PATTERN_NUMBER raises the counter, so
                // a non-numeric text cannot break getIntValue. With nums "2", "5", "abc" and one
                // absent, the counter ends at 5.
                if ((xmlNum != null && !xmlNum.isNull()) &&
                    (xmlNum.getStringValue() != null) &&
                    DecimalUtils.PATTERN_NUMBER.matcher(xmlNum.getStringValue()).matches())
                {
                    numCounter = Math.max(numCounter, xmlNum.getIntValue());
                }
            }
            for (XMLValue xmlContainer : xmlContainers.getCollectionValue()) {
                XMLValue xmlNum = xmlContainer.tryGetProperty("num");
                // A number is assigned when num is absent, null or an empty string. A non-empty
                // text such as "abc" is kept as it is, even though the first pass ignored it.
                if (!((xmlNum != null && !xmlNum.isNull()) &&
                      (xmlNum.getStringValue() == null || !xmlNum.getStringValue().isEmpty())))
                {
                    // The counter is raised before use, so new numbers start at the maximum plus
                    // one. With nums "2", "5", one absent and one "", the absent container gets 6
                    // and the empty one gets 7.
                    numCounter++;
                    xmlNum = xmlContainer.tryCreateProperty("num");
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(
                                String.format(
                                        "Assigning container.num = %d to container %s of product %s",
                                        numCounter,
                                        xmlContainer.getId(),
                                        xmlProduct.getId()));
                    }
                    xmlNum.setIntValue(numCounter);
                    changed = true;
                }
            }
        }
        // Products that needed no new number are not written back.
        if (changed) {
            xmlDao.update(xmlProduct);
        }
    }
}
