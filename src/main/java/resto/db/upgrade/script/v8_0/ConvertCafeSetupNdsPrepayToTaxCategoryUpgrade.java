/*
 * Moves the prepayment VAT rate stored on the CafeSetup singleton into a reference to a
 * TaxCategory entity. runUpgradeScript first indexes the existing not-deleted categories by rate.
 * It then reuses the matching one or creates and saves a new one, sets prepayTaxCategory, removes
 * prepayNds and saves CafeSetup. An existing prepayTaxCategory property stops the run, so a second
 * run changes nothing.
 */
package resto.db.upgrade.script.v8_0;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Заменяет ставку НДС предоплаты CafeSetup.prepayNds ссылкой на TaxCategory с той же ставкой.
 */
@SuppressWarnings("unused")
public class ConvertCafeSetupNdsPrepayToTaxCategoryUpgrade extends UpgradeScript {
    private final static RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity cafeSetup = dao.tryLoadSingleton("CafeSetup");
        if (cafeSetup == null) {
            return;
        }

        XMLValue prepayTaxCategoryProperty = cafeSetup.tryGetProperty("prepayTaxCategory");
        if (prepayTaxCategoryProperty != null) {
            // Already upgraded
            return;
        }

        Map<BigDecimal, XMLEntity> taxCategories = loadTaxCategories();

        XMLValue prepayNdsProperty = cafeSetup.tryGetProperty("prepayNds");
        // The new property is created before branching, so CafeSetup always ends with
        // prepayTaxCategory, which is null when prepayNds is missing or zero.
        prepayTaxCategoryProperty = cafeSetup.createProperty("prepayTaxCategory");
        if (prepayNdsProperty == null) {
            // Неопределенное
            prepayTaxCategoryProperty.makeNull();
        } else {
            BigDecimal prepayNdsRaw = prepayNdsProperty.getBigDecimalValue();
            if (DecimalUtils.isNullOrZero(prepayNdsRaw)) {
                // Ноль -> неопределенное
                prepayTaxCategoryProperty.makeNull();
            } else {
                // Keys are stripped, so a stored 18.00 finds a category whose vatPercent is 18,
                // even though BigDecimal.equals treats those two as different.
                BigDecimal prepayNdsStripped = DecimalUtils.stripTrailingZeros(prepayNdsRaw);
                XMLEntity taxCategoryXml = taxCategories.get(prepayNdsStripped);
                if (taxCategoryXml == null) {
                    // The raw, unstripped value goes to the new category, so its vatPercent keeps
                    // the scale it had in CafeSetup.
                    taxCategoryXml = createNewTaxCategory(prepayNdsRaw);
                }
                Guid newCategoryId = taxCategoryXml.getId();
                prepayTaxCategoryProperty.setGuidValue(newCategoryId);
                LOG.info.format("CafeSetup.prepayNds value %.2f was changed to TaxCategory[%s] '%s'",
                        prepayNdsRaw,
                        newCategoryId,
                        getTaxCategoryName(taxCategoryXml));
            }
            // prepayNds is removed for a zero rate as well as for a converted one.
            prepayNdsProperty.deleteFromParent();
        }

        // A newly created category was already saved in createNewTaxCategory before this update.
        dao.update(cafeSetup);
    }

    @NotNull
    private Map<BigDecimal, XMLEntity> loadTaxCategories() {
        Map<BigDecimal, XMLEntity> taxCategories = new HashMap<>();

        // A null vatPercent is kept under a null key, which HashMap allows; runUpgradeScript never
        // looks it up, because null and zero rates are handled before the lookup.
        for (XMLEntity newTaxCategory : getXmlDao().loadAllNotDeleted("TaxCategory")) {
            BigDecimal vatPercentRaw = newTaxCategory.getProperty("vatPercent").getBigDecimalValue();
            BigDecimal vatPercentStripped = vatPercentRaw == null ? null : DecimalUtils.stripTrailingZeros(vatPercentRaw);

            if (taxCategories.containsKey(vatPercentStripped)) {
                // Если под данной ставкой уже загружена TaxCategory, оставляем более раннюю по дате создания
                XMLEntity oldTaxCategory = taxCategories.get(vatPercentStripped);
                // For a shared rate the earlier created category wins; when both lack a created
                // date, the one with the smaller id wins.
                Date oldCategoryDate = oldTaxCategory.tryGetPropertyValue("created", value -> value.getDateValue());
                Date newCategoryDate = newTaxCategory.tryGetPropertyValue("created", value -> value.getDateValue());
                if (DateUtils.isBefore(newCategoryDate, oldCategoryDate)
                        || ((newCategoryDate == null && oldCategoryDate == null) && newTaxCategory.getId().compareTo(oldTaxCategory.getId()) < 0)) {
                    taxCategories.put(vatPercentStripped, newTaxCategory);
                }
            } else {
                taxCategories.put(vatPercentStripped, newTaxCategory);
            }

        }

        return taxCategories;
    }

    private XMLEntity createNewTaxCategory(@NotNull BigDecimal prepayNdsRaw) {
        // The id is built from TaxCategory_ plus the raw rate text, for example TaxCategory_18.00;
        // if a TaxCategory with that id already exists, it is logged and Guid.next supplies
        // another id.
        Guid taxCategoryId = Guid.named("TaxCategory_" + prepayNdsRaw);
        XMLEntity existingTaxCategory = getXmlDao().tryLoad("TaxCategory", taxCategoryId);
        if (existingTaxCategory != null) {
            LOG.warn.format("Id is already used: %s in %s[%s], '%s'",
                    taxCategoryId, existingTaxCategory.getConcreteClassName(), taxCategoryId, getTaxCategoryName(existingTaxCategory));
            taxCategoryId = Guid.next();
        }
        XMLEntity taxCategory = XMLEntity.newEntity("TaxCategory", taxCategoryId);
        // The name uses the stripped rate in plain notation: 18.00 gives 18%, 10.50 gives 10.5%,
        // and 20.00 gives 20% rather than the 2E+1 that toString would print for the stripped
        // value.
        String taxCategoryName = prepayNdsRaw.stripTrailingZeros().toPlainString() + '\u0025'/* % */;
        taxCategory.createOrUpdateLocalizableProperty("name", taxCategoryName, null);
        taxCategory.createProperty("vatPercent").setBigDecimalValue(prepayNdsRaw);
        taxCategory.createProperty("created").setDateValue(new Date());

        getXmlDao().save(taxCategory);

        LOG.info.format("Created new TaxCategory for VAT value %.2f: %s[%s], '%s'",
                prepayNdsRaw, taxCategory.getConcreteClassName(), taxCategoryId, taxCategoryName);

        return taxCategory;
    }

    /**
     * Returns the text of the name's customValue, or null when the name or that part is missing;
     * it is used only in log messages.
     */
    @Nullable
    private String getTaxCategoryName(XMLEntity taxCategoryXml) {
        String name = null;
        XMLValue nameXml = taxCategoryXml.tryGetProperty("name");
        if (nameXml != null && !nameXml.isNull()) {
            XMLValue customValueXml = nameXml.tryGetProperty("customValue");
            if (customValueXml != null && !customValueXml.isNull()) {
                name = customValueXml.getStringValue();
            }
        }
        return name;
    }
}
