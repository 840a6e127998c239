/*
 * Exports groups and products in NomenclatureFormat columns, with exactly one row per selected
 * entity. getAllEntities picks entities inside one transaction and uses the current product usages
 * summary to decide which deleted products stay. getExternalId resolves external ids through a map
 * that is loaded from TransferDao on first use and then cached on the exporter instance.
 */
package resto.transfer.csv.nomenclature;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductTreeEntity;
import resto.back.store.ProductType;
import resto.back.store.ProductsAssemblyInfoService;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.transfer.MappingElement;
import resto.transfer.csv.export.AbstractExporter;
import resto.transfer.dao.TransferDao;

public class NomenclatureExporter extends AbstractExporter<ProductTreeEntity, ProductTreeEntity, NomenclatureExporter> {

    /**
     * Null until the first getExternalMapping call, and never reloaded after that, so one exporter
     * reflects mapping rows as they were on first use.
     */
    private Map<Guid, String> externalMapping;

    public NomenclatureExporter() {
        super(
                ProductTreeEntity.class,
                Arrays.asList(NomenclatureFormat.values()),
                LocalizationUtil.getMessage(RestoServerResources.Export_nomenclature),
                "",
                "goods",
                RestoServiceLocator.get(EntityManager.class)
        );
    }

    @Override
    protected Collection<ProductTreeEntity> getAllEntities() {
        return getEntityManager().callTransacted(() -> {
            // Holds the products that appear in the usages summary as of the moment of export.
            Set<Product> usedInCharts = ProductsAssemblyInfoService.getProductUsagesSummary(new Date()).keySet();

            // outer products are skipped; deleted products are still exported while charts use them
            return getEntityManager().getAllCopy(getEntityClass()).stream()
                    .filter(e -> {
                        // For example, a deleted GOODS product used in a chart is kept, a deleted
                        // group is dropped, and an OUTER product is dropped even when it is used
                        // or not deleted.
                        if (e instanceof Product) {
                            if (((Product) e).getType() == ProductType.OUTER) {
                                return false;
                            }
                            if (e.isDeleted() && usedInCharts.contains(e)) {
                                return true;
                            }
                        }
                        return !e.isDeleted();
                    })
                    .collect(Collectors.toList());
        });
    }

    @Override
    protected Collection<ProductTreeEntity> getExportableItems(@NotNull ProductTreeEntity entity) {
        // Each entity exports as itself only.
        return Collections.singleton(entity);
    }

    @Override
    protected NomenclatureExporter getAssistant() {
        return this;
    }
    public String getExternalId(ProductTreeEntity entity) {
        String externalId = getExternalMapping().get(entity.getId());
        // Unmapped entities export an empty string instead of null.
        return externalId != null ? externalId : "";
    }

    public Map<Guid,String> getExternalMapping() {
        if (externalMapping == null) {
            // The DAO result is copied into a list inside the transaction, so the map can be built
            // after it has closed.
            final Collection<MappingElement> mappingElements = getEntityManager().callTransacted(
                    () -> Lists.newArrayList(RestoServiceLocator.get(TransferDao.class).getMappingElements())
            );
            externalMapping = Maps.newHashMapWithExpectedSize(mappingElements.size());
            for (final MappingElement element : mappingElements) {
                // If two elements share a native id, the later one overwrites the earlier in the
                // map.
                externalMapping.put(
                        element.getNativeElementId(),
                        element.getExternalElementId()
                );
            }
        }
        return externalMapping;
    }
}
