/*
 * Converts one line of a tree-menu change document between an exchange form and the internal
 * TreeMenuChangeDocumentItem. In the exchange form, product, department and price categories are
 * referenced by id, article and code strings. toInternal resolves those strings through an
 * ImportResolvingStrategy into an item bound to exactly one department, throwing
 * DisplayableException on the first reference it cannot resolve. toExternal goes the other way: it
 * splits an item that covers several departments into one exchange item per department, numbering
 * them from a counter the caller shares across items.
 */
package resto.transfer.menu;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.back.pricing.ClientPriceCategory;
import resto.back.store.Product;
import resto.back.store.ProductSizeConstants;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.chain.menu.TreeMenuChangeDocumentItem;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.localization.generated.RestoServerErrors;
import resto.replication.dao.ReplicationDao;
import resto.transfer.ImportResolvingStrategy;
import resto.transfer.mappings.MappingArgs;

@DataClass
public class ExternalTreeMenuChangeDocumentItem {
    private Guid productId;
    private String productArticle;
    private boolean including;
    /**
     * Left null when the source gives no price, and passed to and from the internal item
     * unchanged.
     */
    @DefaultNull
    private BigDecimal newPrice;
    /**
     * Nullable; when null, toInternal keeps whatever number the internal item was constructed
     * with.
     */
    private Integer num;

    /**
     * Resolved as a Department id; it may be blank only outside the chain edition.
     */
    private String departmentId;

    /**
     * Keyed by ClientPriceCategory code, unlike the internal item, which keys by the category
     * entity itself.
     */
    @NotNull
    private Map<String, BigDecimal> pricesForCategories;
    @NotNull
    private Map<String, Boolean> includeForCategories;

    {
        // The initializer makes both maps usable before any setter runs, so the import loops never
        // see null unless a setter is given null.
        pricesForCategories = Maps.newHashMap();
        includeForCategories = Maps.newHashMap();
    }

    public ExternalTreeMenuChangeDocumentItem(){

    }

    public Guid getProductId() {
        return productId;
    }

    public void setProductId(Guid productId) {
        this.productId = productId;
    }

    public String getProductArticle() {
        return productArticle;
    }

    public void setProductArticle(String productArticle) {
        this.productArticle = productArticle;
    }

    public boolean isIncluding() {
        return including;
    }

    public void setIncluding(boolean including) {
        this.including = including;
    }

    public BigDecimal getNewPrice() {
        return newPrice;
    }

    public void setNewPrice(BigDecimal newPrice) {
        this.newPrice = newPrice;
    }

    public Integer getNum() {
        return num;
    }

    public void setNum(Integer num) {
        this.num = num;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    @NotNull
    public Map<String, BigDecimal> getPricesForCategories() {
        return pricesForCategories;
    }

    public void setPricesForCategories(@NotNull Map<String, BigDecimal> pricesForCategories) {
        this.pricesForCategories = pricesForCategories;
    }

    @NotNull
    public Map<String, Boolean> getIncludeForCategories() {
        return includeForCategories;
    }

    public void setIncludeForCategories(@NotNull Map<String, Boolean> includeForCategories) {
        this.includeForCategories = includeForCategories;
    }

    @NotNull
    public static TreeMenuChangeDocumentItem toInternal(@NotNull ExternalTreeMenuChangeDocumentItem external, @NotNull TreeMenuChangeDocument document, @NotNull ImportResolvingStrategy resolvingStrategy) {
        // Passes both the id and the article, so the strategy can resolve the product by either
        // one.
        MappingArgs mappingArgs = ExternalMenuItem.getMappingArgs(null, external.productId, external.productArticle);
        Product product = resolvingStrategy.tryGetEntity(Product.class, mappingArgs);
        // The message names only the article, even when lookup was attempted by id.
        if(product == null)
            throw new DisplayableException("Product with article " + external.productArticle + " not found");

        DepartmentEntity departmentEntity = null;
        // hasText treats null, empty and whitespace-only values alike as "no department given".
        if(StringUtils.hasText(external.departmentId))
            departmentEntity = resolvingStrategy.getEntity(Department.class, external.departmentId);
        else {
            if (EditionManager.INSTANCE.current().isChain()) //для сети требуем заполнить
                throw new DisplayableException("Need to set departmentId for item " + external.productArticle);
            else
                departmentEntity = RestoServiceLocator.get(ReplicationDao.class).getRmsDepartment();
        }

        // The internal item always gets a singleton department set and the default product size;
        // nothing in the exchange form can set a size.
        TreeMenuChangeDocumentItem item = new TreeMenuChangeDocumentItem(document, 0, Sets.newHashSet(departmentEntity), product, ProductSizeConstants.DEFAULT_PRODUCT_SIZE);
        item.setIncluding(external.including);
        item.setNewPrice(external.newPrice);
        if(external.num != null)
            item.setNum(external.num);

        // Each code is resolved separately, and the first unknown one aborts the whole conversion.
        // For {"A": 10, "X": 5} with X unknown, an exception is thrown and no item is returned.
        Map<ClientPriceCategory, BigDecimal> pricesForCategories = Maps.newHashMap();
        for (Map.Entry<String, BigDecimal> priceCategory : external.pricesForCategories.entrySet()) {
            ClientPriceCategory clientPriceCategory = resolvingStrategy.tryGetEntity(ClientPriceCategory.class, priceCategory.getKey());
            if(clientPriceCategory == null)
                throw DisplayableException.error(RestoServerErrors.PriceCategory_not_found, priceCategory.getKey());
            pricesForCategories.put(clientPriceCategory, priceCategory.getValue());
        }
        item.setPricesForCategories(pricesForCategories);

        Map<ClientPriceCategory, Boolean> includeForCategories = Maps.newHashMap();
        for (Map.Entry<String, Boolean> includeCategory : external.includeForCategories.entrySet()) {
            ClientPriceCategory clientPriceCategory = resolvingStrategy.tryGetEntity(ClientPriceCategory.class, includeCategory.getKey());
            if(clientPriceCategory == null)
                throw DisplayableException.error(RestoServerErrors.PriceCategory_not_found, includeCategory.getKey());
            includeForCategories.put(clientPriceCategory, includeCategory.getValue());
        }
        item.setIncludeForCategories(includeForCategories);

        return item;
    }

    @NotNull
    public static List<ExternalTreeMenuChangeDocumentItem> toExternal(@NotNull TreeMenuChangeDocumentItem item, @NotNull AtomicInteger num) {
        return item.getDepartments()
                .stream()
                .map(department -> toExternal(item, department, num.getAndIncrement()))
                .collect(Collectors.toList());
    }

    @NotNull
    private static ExternalTreeMenuChangeDocumentItem toExternal(@NotNull TreeMenuChangeDocumentItem item, @NotNull DepartmentEntity department, int num) {
        ExternalTreeMenuChangeDocumentItem external = new ExternalTreeMenuChangeDocumentItem();
        // The article written out is the product's num, which is the value toInternal later looks
        // up as the article.
        external.productArticle = item.getProduct().getNum();
        external.newPrice = item.getNewPrice();
        external.departmentId = department.getDepartmentId();
        external.including = item.isIncluding();
        external.num = num;

        // Writing the id as well as the article lets a re-import match the product even if its
        // article changes.
        external.productId = item.getProduct().getId();

        // Category entities are turned back into their codes, mirroring the lookup that toInternal
        // performs.
        for (Map.Entry<ClientPriceCategory, BigDecimal> priceCategory : item.getPricesForCategories().entrySet()) {
            external.pricesForCategories.put(priceCategory.getKey().getCode(), priceCategory.getValue());
        }

        for (Map.Entry<ClientPriceCategory, Boolean> includeCategory : item.getIncludeForCategories().entrySet()) {
            external.includeForCategories.put(includeCategory.getKey().getCode(), includeCategory.getValue());
        }

        return external;
    }
}
