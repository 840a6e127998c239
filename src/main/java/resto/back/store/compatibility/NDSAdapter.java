/*
 * Checks and converts VAT rates on product tree entities (Product and ProductGroup) so they can be
 * replicated as whole numbers. On downgrade it rewrites the "nds" property of the entity XML as an
 * int, and it fails with a RuntimeException when the rate has a fractional part. Before sending,
 * isReplicatable rejects any product whose VAT percent is fractional with a displayable error, and
 * only then defers to the base check. Upgrade leaves the XML as it is.
 */
package resto.back.store.compatibility;

import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.store.ProductTreeEntity;
import resto.brand.out.BrandInfo;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.conversion.ModelChangeAdapter;
import resto.replication.processor.AbstractDataProcessor;
import resto.utils.ProductHelper;

/**
 * Приводит значение ставки НДС к целочисленному представлению для совместимости с RMS.
 * Дробные ставки НДС не реплицируются.
 */
public class NDSAdapter extends AbstractDataProcessor<ProductTreeEntity> implements ModelChangeAdapter {

    /**
     * One immutable set serves as both the downgradeable and the upgradeable class list.
     */
    private static final Set<String> APPLICABLE_CLASSES = ImmutableSet.of("Product", "ProductGroup");

    private static final String CHANGE_ID = "NDSAdapter";

    public NDSAdapter() {
        super(ProductTreeEntity.class);
    }

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return APPLICABLE_CLASSES;
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return APPLICABLE_CLASSES;
    }

    /**
     * Never changes the XML and always reports no change.
     */
    @Override
    public boolean upgrade(@NotNull XMLValue jurPerson) {
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        XMLValue ndsProperty = entity.getProperty("nds");
        String ndsString = ndsProperty.getStringValue();
        // When the property has no string value, nothing is rewritten and the result is false.
        // Otherwise the result is true only if the string form after the rewrite differs from the
        // one read before it.
        if (ndsString != null) {
            // If the string cannot be read as a decimal, nothing is rewritten, the two strings
            // stay equal and the method returns false.
            BigDecimal decimalValue = ndsProperty.getBigDecimalValue();
            if (decimalValue != null) {
                // заменяем ставку целочисленным значением внутри ndsProperty
                // (ставка с дробной частью недопустима)
                try {
                    // intValueExact accepts trailing zeros (18.00 gives 18) but throws for 18.5,
                    // and also for values outside the int range.
                    ndsProperty.setIntValue(decimalValue.intValueExact());
                } catch(ArithmeticException e) {
                    // The message includes the concrete class name, the id and the whole XML, and
                    // the ArithmeticException is kept as the cause.
                    throw new RuntimeException(String.format("VAT value (%s) of %s[%s] has fractional part, but RMS supports only integers. RMS should be upgraded. XML:\n%s", decimalValue, entity.getConcreteClassName("ProductTreeEntity"), entity.getId(), entity), e);
                }
            }
            // если значение изменилось, - возвращаем true
            return !ndsString.equals(ndsProperty.getStringValue());
        }
        return false;
    }

    @Override
    public boolean isReplicatable(@NotNull ProductTreeEntity product) {
        BigDecimal vatPercent = ProductHelper.getVatPercent(product);
        // compareTo ignores scale, so 18.00 passes (18 vs 18.00 gives 0), while 18.5 truncates to
        // 18, compares as non-zero and throws.
        if(BigDecimal.valueOf(vatPercent.intValue()).compareTo(vatPercent) != 0) {
            throw DisplayableException.message(RestoServerErrors.Replication_cant_send_fractional_VAT_title, BrandInfo.SERVER_INSTANCE, vatPercent).
                                       messageBody(LocalizationUtil.getMessage(RestoServerErrors.Replication_cant_send_fractional_VAT_text, product.getName(), product.getNum(), (product.getTaxCategory() == null ? "null" : product.getTaxCategory().getName()), vatPercent, BrandInfo.SERVER_INSTANCE)).cause(null);
        }
        // Reached only for integral rates.
        return super.isReplicatable(product);
    }

    @NotNull
    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
