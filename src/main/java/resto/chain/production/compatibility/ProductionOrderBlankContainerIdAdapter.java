/*
 * Converts ProductionOrderBlank XML between two shapes of a blank item: an embedded container
 * element and a containerId Guid property. Both directions walk blankTabs, then each tab's
 * blankItems, and rewrite the items in place; a missing blankTabs or blankItems just skips that
 * level. Upgrade needs only the XML. Downgrade looks up the owning product in the injected
 * EntityManager to rebuild the full Container, then serialises it through XMLConverter. Each
 * method returns true only when at least one item was rewritten.
 */
package resto.chain.production.compatibility;

import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.store.Container;
import resto.back.store.Product;
import resto.chain.production.ProductionOrderBlank;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.log4j.RestoLogger;

/**
 * Конвертация Container -> ProductionOrderBlankItem по алгоритму
 * <pre>
 * upgrade: если в ProductionOrderBlankItem был container, конвертировать его в containerId, иначе ничего не делать
 * downgrade: в ProductionOrderBlankItem из containerId восстановить container, если возможно, иначе положить null
 * </pre>
 */
public class ProductionOrderBlankContainerIdAdapter implements ModelChangeAdapter {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Shared by both directions and holds only ProductionOrderBlank's simple name.
     */
    private static final Set<String> APPLICABLE_CLASSES = ImmutableSet.of(ProductionOrderBlank.class.getSimpleName());
    public static final String ID = "ProductionOrderBlankContainerIdAdapter";

    /**
     * Used only by downgrade, to resolve the product that owns a container.
     */
    private final EntityManager entityManager;

    public ProductionOrderBlankContainerIdAdapter(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return APPLICABLE_CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return APPLICABLE_CLASSES;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return ID;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {

        XMLValue productionOrderBlank = entity;
        final XMLValue blankTabs = productionOrderBlank.tryGetProperty("blankTabs");
        if (blankTabs == null)
            return false;

        boolean upgraded = false;
        final Collection<XMLValue> tabValues = blankTabs.getCollectionValue();
        for (XMLValue tabValue : tabValues) {
            final XMLValue blankItems = tabValue.tryGetProperty("blankItems");
            if (blankItems == null)
                continue;

            Collection<XMLValue> items = blankItems.getCollectionValue();
            for (XMLValue itemValue : items) {

                XMLValue containerValue = itemValue.tryGetProperty("container");
                if (containerValue == null)
                    continue; // никаких exception, ничего страшного, без контейнера разрешена существовать позиция бланка

                // The id comes from the container element itself (getId), not from a Guid value.
                // It is written into a new containerId property before the element is removed, so
                // the item keeps only the reference.
                Guid containerId = containerValue.getId();
                final XMLValue containerIdValue = itemValue.tryCreateProperty("containerId");
                containerIdValue.setGuidValue(containerId);
                containerValue.deleteFromParent();

                upgraded = true;
            }
        }
        return upgraded;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        XMLValue productionOrderBlank = entity;
        final XMLValue blankTabs = productionOrderBlank.tryGetProperty("blankTabs");
        if (blankTabs == null)
            return false;

        boolean downgraded = false;
        final Collection<XMLValue> tabValues = blankTabs.getCollectionValue();
        for (XMLValue tabValue : tabValues) {
            final XMLValue blankItems = tabValue.tryGetProperty("blankItems");
            if (blankItems == null)
                continue;

            Collection<XMLValue> items = blankItems.getCollectionValue();
            for (XMLValue itemValue : items) {

                XMLValue containerIdValue = itemValue.tryGetProperty("containerId");
                if (containerIdValue == null)
                    continue; // никаких exception, ничего страшного, без контейнера разрешена существовать позиция бланка

                // Three cases follow: a null id gives a null container; Guid.EMPTY gives a fixed
                // Container with zero amounts and needs no lookup; any other id is resolved
                // through the item's product.
                Guid containerId = containerIdValue.getGuidValue();
                final Container container;
                if (containerId == null) {
                    container = null;
                } else if (containerId.equals(Guid.EMPTY)) {
                    container = new Container(Guid.EMPTY, "1", "", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
                } else {
                    // Each failure below skips only this item, leaving its containerId untouched
                    // and not counting it as downgraded. The failures are: no product property, a
                    // null product id, an unknown product, or a container missing from that
                    // product. All except the first are logged.
                    final XMLValue productIdValue = itemValue.tryGetProperty("product");
                    if(productIdValue == null)
                        continue;
                    Guid productId = productIdValue.getGuidValue();
                    if (productId == null) {
                        LOG.error.format("Null product id in %s", entity);
                        continue;
                    }
                    Product product = entityManager.get(Product.class, productId);
                    if (product == null) {
                        LOG.error.format("No such product: %s when downgrading %s", productId, entity);
                        continue;
                    }
                    container = product.getContainerById(containerId);
                    if (container == null) {
                        LOG.error.format("Container %s not found in product %s when downgrading %s", containerId, product, entity);
                        continue;
                    }
                }

                // Reached only with a resolved container or an explicit null id. For example, a
                // null containerId gives a container element holding a null Guid value, while a
                // real id gives an element with an eid attribute and the container's serialised
                // children.
                final XMLValue containerValue = itemValue.tryCreateProperty("container");
                if (container == null) {
                    containerValue.setGuidValue(null);
                } else {
                    // <container eid="302ef6de-c4df-49de-87d2-53582a3e9b2c">..содержимое ..container</container>
                    final Element xmlElement = containerValue.getElement();
                    xmlElement.addAttribute("eid", container.getId().toString());
                    // The container is serialised to a standalone document and parsed back so that
                    // its root element's children can be moved under the item's container element.
                    // A parse failure is rethrown wrapped in RestoException, carrying the id and
                    // the XML text.
                    String containerXml = XMLConverter.INSTANCE.getXml(Container.class, container);
                    final Document containerParsedXml;
                    try {
                        containerParsedXml = DocumentHelper.parseText(containerXml);
                    } catch (DocumentException e) {
                        throw RestoException.wrap(e).format("Could not parse container '%s' xml:\n%s", containerId.toString(), containerXml);
                    }
                    final Element containerElement = containerParsedXml.getRootElement();
                    xmlElement.setContent(containerElement.content());
                }
                // The item counts as downgraded; unlike upgrade, the containerId property is left
                // in place beside the restored container.
                downgraded = true;
            }
        }
        return downgraded;
    }

}
