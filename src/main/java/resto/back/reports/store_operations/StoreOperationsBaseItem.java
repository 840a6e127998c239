/*
 * Grouping values of a store operations report row: the dimensions a StoreOperationsDetalization
 * can fill, each left null (or false) when the report is not grouped by it. getKeyValues lists
 * them all, so two rows with equal lists belong to the same group.
 */
package resto.back.reports.store_operations;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentType;
import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.back.store.ProductGroup;
import resto.back.store.Store;
import resto.config.CookingPlaceType;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.User;
import resto.utils.DateInfo;
import resto.utils.DateUtils;

@DataClass
public class StoreOperationsBaseItem {
    /**
     * Accounting day of the operation, bucketed by the date detalization.
     */
    @Nullable
    private DateInfo operationalDate;
    /**
     * True for goods coming to the primary store, false for goods leaving it.
     */
    private boolean incoming;
    @Nullable
    private TransactionType type;
    @Nullable
    private DocumentType documentType;
    @Nullable
    private Guid documentId;
    @Nullable
    private String documentNum;
    /**
     * Date of the operation or document.
     */
    @Nullable
    private Date date;
    /**
     * Comment of the document, filled after the report is built.
     */
    @Nullable
    private String documentComment;
    /**
     * The store whose movements the row shows.
     */
    @Nullable
    private Store primaryStore;
    /**
     * Account or store on the other side of the operation.
     */
    @Nullable
    private Account secondaryAccount;
    /**
     * Counteragent on the other side of the operation.
     */
    @Nullable
    private User secondaryCounteragent;
    @Nullable
    private Product product;
    @Nullable
    private ProductGroup productGroup;
    @Nullable
    private ProductCategory productCategory;
    @Nullable
    private BigDecimal ndsPercent;
    /**
     * Dish or semi-finished product the ingredient went to or came from.
     */
    @Nullable
    private Product secondaryProduct;
    @Nullable
    private ProductGroup secondaryProductGroup;
    @Nullable
    private ProductCategory secondaryProductCategory;
    @Nullable
    private CookingPlaceType cookingPlaceType;

    @Nullable
    public DateInfo getOperationalDate() {
        return operationalDate;
    }

    public void setOperationalDate(@Nullable DateInfo operationalDate) {
        this.operationalDate = operationalDate;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    @Nullable
    public TransactionType getType() {
        return type;
    }

    public void setType(@Nullable TransactionType type) {
        this.type = type;
    }

    @Nullable
    public DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(@Nullable DocumentType documentType) {
        this.documentType = documentType;
    }

    @Nullable
    public Guid getDocumentId() {
        return documentId;
    }

    public void setDocumentId(@Nullable Guid documentId) {
        this.documentId = documentId;
    }

    @Nullable
    public String getDocumentNum() {
        return documentNum;
    }

    public void setDocumentNum(@Nullable String documentNum) {
        this.documentNum = documentNum;
    }

    @Nullable
    public Date getDate() {
        return DateUtils.copyDate(date);
    }

    public void setDate(@Nullable Date date) {
        this.date = DateUtils.copyDate(date);
    }

    @Nullable
    public String getDocumentComment() {
        return documentComment;
    }

    public void setDocumentComment(@Nullable String documentComment) {
        this.documentComment = documentComment;
    }

    @Nullable
    public Store getPrimaryStore() {
        return primaryStore;
    }

    public void setPrimaryStore(@Nullable Store primaryStore) {
        this.primaryStore = primaryStore;
    }

    @Nullable
    public Account getSecondaryAccount() {
        return secondaryAccount;
    }

    public void setSecondaryAccount(@Nullable Account secondaryAccount) {
        this.secondaryAccount = secondaryAccount;
    }

    @Nullable
    public User getSecondaryCounteragent() {
        return secondaryCounteragent;
    }

    public void setSecondaryCounteragent(@Nullable User secondaryCounteragent) {
        this.secondaryCounteragent = secondaryCounteragent;
    }

    @Nullable
    public Product getProduct() {
        return product;
    }

    public void setProduct(@Nullable Product product) {
        this.product = product;
    }

    @Nullable
    public ProductGroup getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(@Nullable ProductGroup productGroup) {
        this.productGroup = productGroup;
    }

    @Nullable
    public ProductCategory getProductCategory() {
        return productCategory;
    }

    public void setProductCategory(@Nullable ProductCategory productCategory) {
        this.productCategory = productCategory;
    }

    @Nullable
    public BigDecimal getNdsPercent() {
        return ndsPercent;
    }

    public void setNdsPercent(@Nullable BigDecimal ndsPercent) {
        this.ndsPercent = ndsPercent;
    }

    @Nullable
    public Product getSecondaryProduct() {
        return secondaryProduct;
    }

    public void setSecondaryProduct(@Nullable Product secondaryProduct) {
        this.secondaryProduct = secondaryProduct;
    }

    @Nullable
    public ProductGroup getSecondaryProductGroup() {
        return secondaryProductGroup;
    }

    public void setSecondaryProductGroup(@Nullable ProductGroup secondaryProductGroup) {
        this.secondaryProductGroup = secondaryProductGroup;
    }

    @Nullable
    public ProductCategory getSecondaryProductCategory() {
        return secondaryProductCategory;
    }

    public void setSecondaryProductCategory(@Nullable ProductCategory secondaryProductCategory) {
        this.secondaryProductCategory = secondaryProductCategory;
    }

    @Nullable
    public CookingPlaceType getCookingPlaceType() {
        return cookingPlaceType;
    }

    public void setCookingPlaceType(@Nullable CookingPlaceType cookingPlaceType) {
        this.cookingPlaceType = cookingPlaceType;
    }

    /**
     * Every grouping value in a fixed order; rows with equal lists are merged into one.
     */
    public List<Object> getKeyValues() {
        return Arrays.asList(operationalDate, incoming, type, documentType, documentId, documentNum, date,
                primaryStore, secondaryAccount, secondaryCounteragent, product, productGroup, productCategory,
                ndsPercent, secondaryProduct, secondaryProductGroup, secondaryProductCategory, cookingPlaceType);
    }
}
