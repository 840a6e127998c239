/*
 * Composite snapshot of the nomenclature data the back-office client needs besides the entities
 * themselves: cost prices, balances and last inventory dates of the products, the warnings on the
 * product tree, the allergen groups and write-off strategies of the products and where the
 * products are used. revision is the data revision the snapshot is taken at.
 */
package resto.back.cache.composite;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import resto.back.store.AllergenGroup;
import resto.back.store.Product;
import resto.back.store.ProductCostAndOutput;
import resto.back.store.ProductTreeEntity;
import resto.back.store.ProductTreeWarning;
import resto.back.store.ProductWriteoffStrategy;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class BackOfficeNomenclatureUpdate {

    int revision;
    boolean fullUpdate;

    Map<Product, ProductCostAndOutput> productCostPricesByDepartment;
    Map<Product, BigDecimal> productsBalanceForDate;
    Map<Product, Date> lastInventoryDates;
    Map<ProductTreeEntity, ProductTreeWarning> productTreeWarnings;
    Map<Product, Set<AllergenGroup>> allergenGroups;
    Map<Product, ProductWriteoffStrategy> currentWriteoffStrategyForProducts;
    Map<Guid, String> productUsagesSummary;

    protected BackOfficeNomenclatureUpdate() {
    }

    BackOfficeNomenclatureUpdate(int revision, boolean fullUpdate) {
        this.revision = revision;
        this.fullUpdate = fullUpdate;
    }

    BackOfficeNomenclatureUpdate(int revision, boolean fullUpdate,
                                 Map<Product, ProductCostAndOutput> productCostPricesByDepartment,
                                 Map<Product, BigDecimal> productsBalanceForDate,
                                 Map<Product, Date> lastInventoryDates,
                                 Map<ProductTreeEntity, ProductTreeWarning> productTreeWarnings,
                                 Map<Product, Set<AllergenGroup>> allergenGroups,
                                 Map<Product, ProductWriteoffStrategy> currentWriteoffStrategyForProducts,
                                 Map<Guid, String> productUsagesSummary) {
        this(revision, fullUpdate);
        this.productCostPricesByDepartment = productCostPricesByDepartment;
        this.productsBalanceForDate = productsBalanceForDate;
        this.lastInventoryDates = lastInventoryDates;
        this.productTreeWarnings = productTreeWarnings;
        this.allergenGroups = allergenGroups;
        this.currentWriteoffStrategyForProducts = currentWriteoffStrategyForProducts;
        this.productUsagesSummary = productUsagesSummary;
    }
}
