/*
 * Converts a menu change document between its import/export form and the internal
 * TreeMenuChangeDocument, in both directions. toInternal takes a number, reuses or creates the
 * target document and replaces its items with converted external items. It then sets conception,
 * comment and status, and can add every modifier of each entered dish as an extra item, before
 * validating and merging items. addAllModifiers walks a modifier group recursively to collect its
 * products. toExternal copies the header fields back and flattens each internal item using one
 * shared counter.
 */
package resto.transfer.menu;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.ProductSizeConstants;
import resto.back.store.ProductTreeEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.chain.menu.TreeMenuChangeDocumentItem;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.EntityManager;
import resto.front.ChoiceBinding;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.transfer.ImportResolvingStrategy;
import resto.transfer.MappingConst;
import resto.utils.DateUtils;
import resto.validate.ValidationProvider;

@DataClass
public class ExternalTreeMenuChangeDocument {
    private String number;
    private @NotNull @org.jetbrains.annotations.NotNull Date date = null;
    private boolean deleted = false;
    /**
     * Read together with deleted when status is derived: deleted takes precedence, so a document
     * with both flags set imports as DELETED.
     */
    private boolean proccessed = false;
    
    /**
     * Kept as a nullable Boolean: in toInternal a null value leaves the target document's existing
     * setting untouched instead of overwriting it.
     */
    @DefaultBool(false)
    private Boolean deletePreviousMenu;
    private String conceptionCode;
    private String comment;
    /**
     * Флаг включения в документ всех модификаторов к добавляемым блюдам (либо только используемых)
     **/
    private boolean includeAllModifiers;
    
    private @NotNull @org.jetbrains.annotations.NotNull List<ExternalTreeMenuChangeDocumentItem> items = Lists.newArrayList();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @ConstructorWithoutArgs
    public ExternalTreeMenuChangeDocument() {
    }

    public @org.jetbrains.annotations.NotNull Date getDate() {
        return date;
    }

    public void setDate(@org.jetbrains.annotations.NotNull Date date) {
        this.date = DateUtils.copyDate(date);
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isProccessed() {
        return proccessed;
    }

    public void setProccessed(boolean proccessed) {
        this.proccessed = proccessed;
    }

    public Boolean getDeletePreviousMenu() {
        return deletePreviousMenu;
    }

    public void setDeletePreviousMenu(Boolean deletePreviousMenu) {
        this.deletePreviousMenu = deletePreviousMenu;
    }

    public String getConceptionCode() {
        return conceptionCode;
    }

    public void setConceptionCode(String conceptionCode) {
        this.conceptionCode = conceptionCode;
    }

    public @org.jetbrains.annotations.NotNull List<ExternalTreeMenuChangeDocumentItem> getItems() {
        return items;
    }

    public void setItems(@org.jetbrains.annotations.NotNull List<ExternalTreeMenuChangeDocumentItem> items) {
        this.items = items;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
    
    
    /**
     * Builds or refills an internal document from the external one; the passed document, when not
     * null, is modified in place and returned.
     */
    @org.jetbrains.annotations.NotNull
    public static TreeMenuChangeDocument toInternal(@org.jetbrains.annotations.NotNull ExternalTreeMenuChangeDocument external, @Nullable TreeMenuChangeDocument document, @org.jetbrains.annotations.NotNull ImportResolvingStrategy resolvingStrategy) {
        
        String documentNumber = external.number;
        
        // A null, empty or whitespace-only number is replaced by the next MENU_CHANGE number; the
        // number and date are used only when a new document has to be created here.
        if (!StringUtils.hasText(documentNumber)) {
            documentNumber = DocumentService.getNextDocumentNumber(DocumentType.MENU_CHANGE);
        }

        // An existing document keeps its own number and date; only items, flags, conception,
        // comment and status are refreshed.
        if (document == null) {
            document = new TreeMenuChangeDocument(documentNumber, external.date);
        }
        
        // Clearing first makes re-import replace the old lines rather than append to them.
        document.clearItems();
        
        if (external.deletePreviousMenu != null) {
            document.setDeletePreviousMenu(external.deletePreviousMenu);
        }
        
        for (ExternalTreeMenuChangeDocumentItem item : external.items) {
            document.addItem(ExternalTreeMenuChangeDocumentItem.toInternal(item, document, resolvingStrategy));
        }
        
        // A blank code leaves the current conception unchanged rather than clearing it.
        if (StringUtils.hasText(external.conceptionCode)) {
            document.setConception(MappingConst.findConceptionByCode(external.conceptionCode));   
        }
        
        if (external.comment != null) {
            document.setComment(external.comment);
        }
        
        // Example: deleted=false, proccessed=true gives PROCESSED; both false gives NEW.
        if (external.deleted) {
            document.setStatus(DocumentStatus.DELETED);

        } else if (external.proccessed) {
            document.setStatus(DocumentStatus.PROCESSED);

        } else {
            document.setStatus(DocumentStatus.NEW);
        }
        
        if (external.includeAllModifiers) {
            // при включении всех модификаторов нужно включить все позиции, к которым добавляются и модификаторы
            
            // карта изначально введённых документом позиций блюд
            Map<Product, TreeMenuChangeDocumentItem> items = Maps.newHashMap();
            // Keyed by product, so if two entered items share a product only the last one put
            // serves as the source of parameters for its modifiers.
            for (TreeMenuChangeDocumentItem item : document.getItems()) {
                items.put(item.getProduct(), item);
            }
            
            // блюда, уже учтённые в документе
            Set<Product> productInDocument = Sets.newHashSet();
            
            for (Product product : items.keySet()) {
                productInDocument.add(product);
            }
            
            // Checked once, before the loop, and reused for every added modifier item.
            boolean isTaxCategoryFromPriceListLicensed = LicenseService.isModulePresent(ModuleId.TAXCATEGORY_IN_PRICECHANGEORDER.getValue());
            
            // добавление блюд-потомков.
            // Помним, что они должны брать параметры основных блюд. В частности, departments
            for (Map.Entry<Product,TreeMenuChangeDocumentItem> item : items.entrySet()) {
                Product product = item.getKey();
                    
                // A fresh set per dish, so a modifier reachable through several bindings of one
                // dish is listed once.
                Set<Product> products = Sets.newHashSet();

                        for (ChoiceBinding choiceBinding : product.getModifiers()) {
                            addAllModifiers(choiceBinding.getModifier(), products);
                        }
                        
                for (Product newProduct : products) {
                    
                    // The set also grows inside this loop, so a modifier shared by two dishes is
                    // added once and takes its parameters from whichever dish the HashMap yields
                    // first.
                    if (productInDocument.contains(newProduct)) {
                        // блюдо уже учтено в документе
                        continue;
                    }
                    
                    // Departments are taken from the source dish item, so the modifier line
                    // applies to the same places as its dish.
                    TreeMenuChangeDocumentItem newItem = new TreeMenuChangeDocumentItem(document, 0, item.getValue().getDepartments(), newProduct, ProductSizeConstants.DEFAULT_PRODUCT_SIZE);
                    
                    // Guava's getOnlyElement throws when the source item has no department or more
                    // than one, so expansion requires each entered dish to name exactly one
                    // department.
                    DepartmentEntity department = Iterables.getOnlyElement(item.getValue().getDepartments());
                    
                    newItem.setIncluding(item.getValue().isIncluding());
                    // Price is the modifier product's current sale price in that department, not a
                    // value from the import.
                    newItem.setNewPrice(newProduct.getSalePrice(department));
                    if (isTaxCategoryFromPriceListLicensed) {
                        newItem.setTaxCategory(newProduct.getTaxCategorySwitchableFromPriceList(department));
                    }
                    newItem.setDishOfDay(item.getValue().isDishOfDay());
                    newItem.setFlyerProgram(item.getValue().isFlyerProgram());
                    
                    // New items are not put into the items map, so only modifiers of the
                    // originally entered dishes are expanded, never modifiers of modifiers.
                    document.addItem(newItem);
                    productInDocument.add(newProduct);
                    
                }
                
            }
        }

        // Validation runs only after all lines, including expanded modifiers, are in place;
        // mergeItems is called afterwards on the validated document.
        RestoServiceLocator.get(ValidationProvider.class).validate(document);
        document.mergeItems();
        
        
        return document;
    }

    /**
     * A Product is added directly; a ProductGroup contributes its not-deleted direct child
     * products and, recursively, those of its child groups. Any other entity type adds nothing.
     */
    private static void addAllModifiers(ProductTreeEntity entity, Set<Product> products) {
        if (entity instanceof Product) {
            products.add((Product) entity);
            return;
        }

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        
        if (entity instanceof ProductGroup) {
            ProductGroup group = (ProductGroup) entity;
            // Each group visited scans all not-deleted products and then all not-deleted groups,
            // comparing parents with Objects.equal.
            for (Product product : em.getAllNotDeletedCopy(Product.class)) {
                if (Objects.equal(group, product.getParent())) {
                    products.add(product);
                }
            }
            for (ProductGroup productGroup : em.getAllNotDeletedCopy(ProductGroup.class)) {
                if (Objects.equal(group, productGroup.getParent())) {
                    addAllModifiers(productGroup, products);
                }
            }
        }
    }
    
    /**
     * Builds a new external document; status is mapped back to the deleted and proccessed flags,
     * with any other status leaving both false.
     */
    @org.jetbrains.annotations.NotNull
    public static ExternalTreeMenuChangeDocument toExternal(@org.jetbrains.annotations.NotNull TreeMenuChangeDocument document) {
        
        ExternalTreeMenuChangeDocument result = new ExternalTreeMenuChangeDocument();
        result.comment = document.getComment();
        Conception conception = document.getConception();
        result.conceptionCode = conception != null ? conception.getCode() : null;
        // The external date comes from the incoming date of the document.
        result.date = document.getDateIncoming();
        result.deleted = document.getStatus() == DocumentStatus.DELETED;
        result.deletePreviousMenu = document.getDeletePreviousMenu();
        result.number = document.getDocumentNumber();
        result.proccessed = document.getStatus() == DocumentStatus.PROCESSED;
        
        result.items = Lists.newArrayList();

        // One counter is shared by all items so numbering continues across them; each internal
        // item can yield several external items, hence addAll.
        AtomicInteger num = new AtomicInteger(0);
        for (TreeMenuChangeDocumentItem item : document.getItems()) {
            result.items.addAll(ExternalTreeMenuChangeDocumentItem.toExternal(item, num));
        }

        return result;
    }
}
