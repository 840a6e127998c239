/*
 * Replaces the per-product VAT value in the nds property with a reference to a TaxCategory entity.
 * runUpgradeScript walks all Product and ProductGroup entities that have nds. Null or zero VAT
 * gets a null taxCategory, and any other rate is linked to the category returned by
 * findOrCreateTaxCategory before the entity is updated. Categories created during the run are kept
 * in taxCategories, so entities sharing a rate reuse one category.
 */
package resto.db.upgrade.script.v3_6;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Creates TaxCategories from products with specified VAT percent.
 * All products with zero VAT set to null.
 */
public class CreateTaxCategoryUpgrade extends UpgradeScript {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Holds only the categories this instance created during the run. Categories already in the
     * database are not loaded into it, so the instance must not be reused across runs.
     */
    private Collection<XMLEntity> taxCategories;
    
    public CreateTaxCategoryUpgrade() {
        this.taxCategories = new ArrayList<>();
    }

    @Override
    public void runUpgradeScript() throws Exception {
        List<XMLEntity> productTreeEntities = getXmlDao().loadAll("Product",
                new String[]{"ProductGroup"});
        for (XMLEntity product : productTreeEntities) {
            XMLValue ndsValue = product.tryGetProperty("nds");
            if (ndsValue != null) {
                BigDecimal nds = ndsValue.getBigDecimalValue();
                // For null or zero VAT, taxCategory is explicitly made null. The log call then
                // gets a null id, which logProductUpdate ignores.
                if (DecimalUtils.isNullOrZero(nds)) {
                    product.createProperty("taxCategory").makeNull();
                    logProductUpdate(product, nds, null);
                } else {
                    Guid taxCategoryId = findOrCreateTaxCategory(nds);
                    product.createProperty("taxCategory").setGuidValue(taxCategoryId);
                    logProductUpdate(product, nds, taxCategoryId);
                }
                getXmlDao().update(product);
            }
        }
    }

    /**
     * Ищет среди созданных ранее TaxCategories самую раннюю с таким значением vatPercent.
     * Если таких еще нет, то создает TaxCategory с именем вида {vatPercent}%.
     */
    private Guid findOrCreateTaxCategory(@NotNull BigDecimal vatPercent) {
        XMLEntity chosenTaxCategory = null;

        // Among the cached categories with an equal vatPercent, the loop keeps the one with the
        // earliest created date. A later match replaces the current choice only when the current
        // choice's date is after it.
        for (XMLEntity taxCategory : taxCategories) {
            BigDecimal categoryVatPercent = taxCategory.getProperty("vatPercent").getBigDecimalValue();
            if (DecimalUtils.areEqual(vatPercent, categoryVatPercent)) {
                if (chosenTaxCategory == null) {
                    chosenTaxCategory = taxCategory;
                } else {
                    Date chosenCategoryDate = chosenTaxCategory.getProperty("created").getDateValue();
                    Date taxCategoryDate = taxCategory.getProperty("created").getDateValue();

                    if (DateUtils.isAfter(chosenCategoryDate, taxCategoryDate)) {
                        chosenTaxCategory = taxCategory;
                    }
                }
            }
        }

        if (chosenTaxCategory == null) {
            // The id is name-based on the rate's string form, so the same rate always gives the
            // same id. For example, 18.00 gives the name TaxCategory_18.00, while 18 and 18.00
            // give different names.
            Guid taxId = Guid.named("TaxCategory" + "_" + vatPercent);
            LOG.info.format("Creating new TaxCategory[%s] for VAT value %.2f", taxId, vatPercent);
            chosenTaxCategory = XMLEntity.newEntity("TaxCategory", taxId);

            // The display name drops trailing zeros without switching to exponent notation. For
            // example, 18.00 becomes "18%", 0.50 becomes "0.5%", and 10 stays "10%".
            String taxName = vatPercent.stripTrailingZeros().toPlainString() + "%";
            chosenTaxCategory.createProperty("name").setStringValue(taxName);
            chosenTaxCategory.createProperty("vatPercent").setBigDecimalValue(vatPercent);
            chosenTaxCategory.createProperty("created").setDateValue(new Date());

            getXmlDao().save(chosenTaxCategory);
            // The new category is added to the cache so the next product with the same rate finds
            // it instead of creating a second category.
            taxCategories.add(chosenTaxCategory);
        }

        return chosenTaxCategory.getId();
    }

    private void logProductUpdate(@NotNull XMLEntity product, @Nullable BigDecimal vatPercent, @Nullable Guid taxId) {
        // Only entities that received a category are logged, and only when debug logging is on.
        // Zero-VAT entities are never logged.
        if (LOG.isDebugEnabled() && taxId != null) {
            LOG.debug.format("Entry %s[%s] ''%s'' VAT value %.2f replaced with TaxCategory[%s]",
                    product.getConcreteClassName(),
                    product.getId(),
                    product.tryGetProperty("name"),
                    vatPercent,
                    taxId);
        }
    }
}
