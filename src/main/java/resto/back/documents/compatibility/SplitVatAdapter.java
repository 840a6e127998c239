/*
 * Fills in a missing per-item "splitVat" flag on serialized invoice-style documents of four
 * concrete classes, using the copy of the same document already stored in the database. The
 * class-name upgrade dispatches to the generic upgrade. That method loads the stored document by
 * the entity's id, indexes its items by DocumentItemProductKey, and looks up each XML item through
 * the same key built from XML properties. Downgrade leaves data untouched. Both key factories must
 * produce equal keys for a stored item and its XML form, so they apply the same defaults and
 * decimal normalisation.
 */
package resto.back.documents.compatibility;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.AbstractInvoiceItem;
import resto.back.store.IncomingReturnedInvoice;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeConstants;
import resto.back.store.ProductSizeDocumentItem;
import resto.back.store.SalesDocument;
import resto.back.store.WithSplitVat;
import resto.back.store.services.IncomingService;
import resto.back.store.services.OutgoingService;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.DecimalUtils;

public class SplitVatAdapter implements ModelChangeAdapter {
    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        // These names must stay in step with the switch in upgrade, because any other concrete
        // class name reaching it throws.
        return Sets.newHashSet("IncomingService", "OutgoingService", "SalesDocument", "IncomingReturnedInvoice");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Sets.newHashSet("IncomingService", "OutgoingService", "SalesDocument", "IncomingReturnedInvoice");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        switch (entity.getConcreteClassName()) {
            case "IncomingService":
                return upgrade(entity, IncomingService.class);

            case "OutgoingService":
                return upgrade(entity, OutgoingService.class);

            case "SalesDocument":
                return upgrade(entity, SalesDocument.class);

            case "IncomingReturnedInvoice":
                return upgrade(entity, IncomingReturnedInvoice.class);

            default:
                // An unlisted class throws instead of returning false, so the class sets above
                // decide which entities may arrive here.
                throw RestoException.format("Unsupported class %s", entity.getConcreteClassName());
        }
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // при понижении версии значение не удаляется
        return false;
    }

    public <TDoc extends AbstractInvoiceDocument<TItem>,
            TItem extends AbstractInvoiceItem<TDoc> & WithSplitVat> boolean upgrade(@NotNull XMLValue entity, Class<TDoc> documentClass) {
        // An entity without an items collection has nothing to fill, so no change is reported.
        if (entity.tryGetProperty("items") == null) {
            return false;
        }

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // The lambda below cannot assign a local variable, so this holder records whether any item
        // received a flag.
        final AtomicBoolean changed = new AtomicBoolean(false);
        final TDoc existingDocument = em.get(documentClass, entity.getId());
        // If no stored document has this id, nothing can be copied and the method returns false.
        if (existingDocument != null) {
            // If two stored items produce equal keys, the later one replaces the earlier here, so
            // its flag is the one copied.
            final Map<DocumentItemProductKey, TItem> existingItems = Maps.newHashMap();
            for (TItem item : existingDocument.getItems()) {
                existingItems.put(DocumentItemProductKey.of(item), item);
            }

            entity.getProperty("items").getCollectionValue().forEach(xmlItem -> {
                // A flag already present is never overwritten.
                if (xmlItem.tryGetProperty("splitVat") != null) {
                    // значение уже проставлено
                    return;
                }

                final TItem existingItem = existingItems.get(DocumentItemProductKey.of(xmlItem));
                // An XML item with no matching stored item is left without a flag.
                if (existingItem != null) {
                    xmlItem.createProperty("splitVat").setBooleanValue(existingItem.isSplitVat());
                    changed.set(true);
                }
            });
        }

        return changed.get();
    }

    // В качестве ID используем просто имя класса.
    @NotNull
    @Override
    public String getChangeId() {
        return "SplitVatAdapter";
    }

    /**
     * Matches a document item by store, product, product size, amount factor and VAT percent,
     * whether the item comes from a live entity or from its XML form.
     */
    static class DocumentItemProductKey {
        @Nullable
        private final Guid storeId;

        @NotNull
        private final Guid productId;

        @Nullable
        private final Guid productSizeId;

        @NotNull
        private final BigDecimal amountFactor;

        @NotNull
        private final BigDecimal ndsPercent;

        private DocumentItemProductKey(@Nullable Guid storeId, @NotNull Guid productId, @Nullable Guid productSizeId, @NotNull BigDecimal amountFactor, @NotNull BigDecimal ndsPercent) {
            this.storeId = storeId;
            this.productId = productId;
            this.productSizeId = productSizeId;
            // Trailing zeros are stripped so that values differing only in scale are held alike;
            // for example, 18.00 and 18 both become 18.
            this.amountFactor = amountFactor.stripTrailingZeros();
            this.ndsPercent = ndsPercent.stripTrailingZeros();
        }

        public static <TItem extends AbstractInvoiceItem & WithSplitVat> DocumentItemProductKey of(@NotNull final TItem item) {
            ProductSize productSize = null;
            // Items that are not sized use the default amount factor, the same fallback the XML
            // factory applies when "amountFactor" is absent.
            BigDecimal amountFactor = ProductSizeConstants.DEFAULT_AMOUNT_FACTOR;
            if (item instanceof ProductSizeDocumentItem) {
                productSize = ((ProductSizeDocumentItem) item).getProductSize();
                amountFactor = ((ProductSizeDocumentItem) item).getAmountFactor();
            }

            // A missing store becomes a null id, which matches an XML item that has no "store"
            // property.
            final Guid storeId = (item.getStore() == null) ? null : item.getStore().getId();
            final Guid productSizeId = (productSize == null) ? null : productSize.getId();

            return new DocumentItemProductKey(storeId, item.getProduct().getId(), productSizeId, amountFactor, item.getNdsPercent());
        }

        public static DocumentItemProductKey of(@NotNull final XMLValue item) {
            final Guid storeId = item.tryGetPropertyValue("store", XMLValue::getGuidValue);
            final Guid productId = item.tryGetPropertyValue("product", XMLValue::getGuidValue);
            final Guid productSizeId = item.tryGetPropertyValue("productSize", XMLValue::getGuidValue);

            // An absent property yields null here, so the default factor is substituted on the
            // next line to keep the key equal to the live item's key.
            BigDecimal amountFactor = item.tryGetPropertyValue("amountFactor", XMLValue::getBigDecimalValue);
            amountFactor = (amountFactor != null) ? amountFactor : ProductSizeConstants.DEFAULT_AMOUNT_FACTOR;

            BigDecimal ndsPercent = item.tryGetPropertyValue("ndsPercent", XMLValue::getBigDecimalValue);
            ndsPercent = DecimalUtils.guardNulls(ndsPercent);

            return new DocumentItemProductKey(storeId, productId, productSizeId, amountFactor, ndsPercent);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            DocumentItemProductKey that = (DocumentItemProductKey) o;
            // Decimals are compared through DecimalUtils.areEqual rather than BigDecimal.equals,
            // which also compares scale.
            return Objects.equals(storeId, that.storeId) &&
                    Objects.equals(productId, that.productId) &&
                    Objects.equals(productSizeId, that.productSizeId) &&
                    DecimalUtils.areEqual(amountFactor, that.amountFactor) &&
                    DecimalUtils.areEqual(ndsPercent, that.ndsPercent);
        }

        @Override
        public int hashCode() {
            // The decimal fields are hashed through DecimalUtils.hashCode, in step with the
            // areEqual comparison in equals, so that keys that are equal also hash alike in the
            // lookup map.
            return Objects.hash(storeId, productId, productSizeId,
                    DecimalUtils.hashCode(amountFactor),
                    DecimalUtils.hashCode(ndsPercent));
        }
    }
}
