/*
 * Links the records of an imported external document to existing entities. It finds an invoice to
 * update and turns product, store, supplier or user codes, INNs, measure unit names and account
 * codes into persisted entities. The constructor registers a default identifier class for each
 * entity type, then calls loadConfig. Each lookup asks getResolvingClass which identifier class
 * applies, then reads a multimap that getMappings builds once per entity and identifier pair and
 * caches. A lookup that finds nothing or several matches raises a localized DisplayableException,
 * while an identifier class with no branch here raises a "Not Implemented" RestoException.
 */
package resto.transfer.documents;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentsDao;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.PersistedEntity;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.transfer.EntityResolvingStrategy;
import resto.transfer.dao.TransferDao;
import resto.transfer.mappings.ClientCodeIdentifier;
import resto.transfer.mappings.LocalIdIdentifier;
import resto.transfer.mappings.MappingIdentifier;
import resto.transfer.mappings.MappingStrategyKey;
import resto.transfer.mappings.ProductArticleIdentifier;
import resto.transfer.mappings.ProductMappingElementIdentifier;
import resto.transfer.mappings.StoreCodeIdentifier;
import resto.transfer.mappings.SupplierCodeIdentifier;
import resto.transfer.mappings.SupplierInnIdentifer;
import resto.transfer.mappings.UserCodeIdentifier;
import resto.transfer.settings.DocumentResolvingConfig;
import resto.transfer.settings.DocumentResolvingType;
import resto.utils.DateUtils;

public class DocumentResolvingStrategy extends EntityResolvingStrategy {
    /**
     * Resolving id that makes User lookups use supplier codes instead of user codes;
     * resolveSupplier passes it to resolveUser.
     */
    public static final String SUPPLIER_RESOLVING = "Supplier";
    /**
     * Resolving id under which resolveProduct asks for its identifier class; the constructor
     * registers no strategy under this key.
     */
    public static final String IMPORT_DOCUMENT_KEY = "importDocument";

    public DocumentResolvingStrategy(@Nullable Conception conception) {
        super(conception);
        // A null resolving id is what resolveStore passes to getResolvingClass, so these entries
        // serve lookups that name no id.
        setStrategyForClass(null, Product.class, ProductArticleIdentifier.class, null);
        setStrategyForClass(null, Store.class, StoreCodeIdentifier.class, null);
        setStrategyForClass(null, User.class, UserCodeIdentifier.class, null);
        setStrategyForClass(SUPPLIER_RESOLVING, User.class, SupplierCodeIdentifier.class, null);
        loadConfig();
    }

    /**
     * A GUID on the import document wins outright and the config is ignored. A config containing
     * CreateNew always returns null, so a new invoice is made. Each other type in the config adds
     * one filter. The supplier filter is set only when a supplier is known, but the store filter
     * is copied even when it is null.
     */
    @Nullable
    public static <T extends AbstractInvoiceDocument<?>> T findInvoice(@NotNull Class<T> cls, @NotNull ExternalDocument importDocument, @Nullable User supplier, @Nullable Store store, @Nullable DocumentResolvingConfig config) {
        T presumableDocument;
        DocumentsDao docsDao = RestoServiceLocator.get(DocumentsDao.class);
        if (importDocument.getRmsDocumentGuid() != null) {
            return docsDao.getDocument(cls, importDocument.getRmsDocumentGuid());
        }
        LocalDate filterDocumentDate = null;
        User filterSupplier = null;
        Store filterStore = null;
        if (config != null) {
            if (config.getTypes().contains(DocumentResolvingType.CreateNew)) {
                return null;
            }
            if (config.getTypes().contains(DocumentResolvingType.Date)) {
                filterDocumentDate = DateUtils.toLocalDate(importDocument.getDate());
            }
            if (config.getTypes().contains(DocumentResolvingType.Store)) {
                filterStore = store;
            }
            if (config.getTypes().contains(DocumentResolvingType.Supplier) && supplier != null) {
                filterSupplier = supplier;
            }
        }
        // Candidates share the document number and match whatever filters were set above; filters
        // not chosen stay null.
        Collection<T> sameDocs = RestoServiceLocator.get(TransferDao.class).getInvoiceDocuments(cls, importDocument.getNumber(), filterDocumentDate, filterSupplier, filterStore);
        List<T> existingDocuments = Lists.newArrayList();
        // Deleted documents are dropped, so a deleted invoice with the same number does not count:
        // numbers 15 and 15, one DELETED, leave a single match.
        for (T doc : sameDocs) {
            if (doc.getStatus() != DocumentStatus.DELETED) {
                existingDocuments.add(doc);
            }
        }
        // One survivor is the result and none gives null. Two or more is an error: with a config,
        // the message names the number, date, supplier and store; without one, it names only the
        // number.
        if (existingDocuments.size() == 1) {
            presumableDocument = existingDocuments.iterator().next();
        } else if (existingDocuments.size() > 1) {
            if (config != null) {
                Object[] objArr = new Object[4];
                objArr[0] = importDocument.getNumber();
                objArr[1] = DateUtils.DATE_FORMATTER.format(DateUtils.toLocalDate(importDocument.getDate()));
                objArr[2] = supplier != null ? supplier.getName() : null;
                objArr[3] = store != null ? store.getName() : null;
                throw new DisplayableException(LocalizationUtil.getMessage(RestoServerErrors.ThereAreSeveralOverhead, objArr));
            }
            throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.DocumentResolvingStrategy_ThereAreSeveralOverhead), importDocument.getNumber()));
        } else {
            presumableDocument = null;
        }
        return presumableDocument;
    }

    /**
     * The product code is used as a string for article lookup. For mapping-element lookup it is
     * parsed with Integer.valueOf, so a non-numeric code there throws NumberFormatException before
     * any lookup.
     */
    @NotNull
    public Product resolveProduct(@NotNull ExternalProductDocumentItem item) {
        Class<? extends MappingIdentifier> resolvingType = getResolvingClass(Product.class, IMPORT_DOCUMENT_KEY);
        Multimap<MappingIdentifier, PersistedEntity> mapForMapping = getMappings(Product.class, resolvingType);
        Collection result = null;
        if (resolvingType.equals(ProductArticleIdentifier.class)) {
            result = mapForMapping.get(ProductArticleIdentifier.add(item.getProductCode()));
        } else if (resolvingType.equals(ProductMappingElementIdentifier.class)) {
            result = mapForMapping.get(ProductMappingElementIdentifier.add(Integer.valueOf(item.getProductCode()), false));
        }
        // Any other identifier class leaves result null. An empty result reports the unknown code,
        // and several matches report the count with the code.
        if (result == null) {
            throw RestoException.format("Not Implemented: " + resolvingType, new Object[0]);
        } else if (result.isEmpty()) {
            throw DisplayableException.error(RestoServerErrors.ProductCode, item.getProductCode());
        } else if (result.size() != 1) {
            throw DisplayableException.error(RestoServerErrors.ProductWithCodeHasDuplicates, Integer.valueOf(result.size()), item.getProductCode());
        } else {
            return (Product) result.iterator().next();
        }
    }

    @NotNull
    public MeasureUnit resolveMeasureUnit(@NotNull ExternalProductDocumentItem item, @NotNull MeasureUnit defaultMeasureUnit) {
        String measureUnitName = item.getMeasureUnitName();
        if (!StringUtils.hasText(measureUnitName)) {
            return defaultMeasureUnit;
        }
        // Measure units are loaded lazily and cached by name
        if (this.measureUnits.isEmpty()) {
            // The cache is filled only while it is empty. If no measure units exist, the load
            // repeats on every call. Units sharing a name keep the one put last.
            for (MeasureUnit mu : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(MeasureUnit.class)) {
                this.measureUnits.put(mu.getName(), mu);
            }
        }
        MeasureUnit measureUnit = this.measureUnits.get(measureUnitName);
        // Names match exactly as stored, since the map is a plain HashMap keyed by name.
        if (measureUnit == null) {
            throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.UnitOfMeasureCalled), measureUnitName));
        }
        return measureUnit;
    }

    /**
     * Maps unit name to unit. It is filled on first need and kept for the life of this strategy.
     */
    private final Map<String, MeasureUnit> measureUnits = Maps.newHashMap();

    @NotNull
    public Store resolveStore(@Nullable String code, @Nullable String name) {
        Collection result;
        Class<? extends MappingIdentifier> resolvingType = getResolvingClass(Store.class, null);
        Multimap<MappingIdentifier, PersistedEntity> mapForMapping = getMappings(Store.class, resolvingType);
        if (resolvingType.equals(StoreCodeIdentifier.class)) {
            result = mapForMapping.get(StoreCodeIdentifier.add(code));
        } else if (resolvingType.equals(LocalIdIdentifier.class)) {
            Integer localId = MappingIdentifier.safeDecode(code);
            if (localId == null) {
                throw DisplayableException.error(RestoServerErrors.InvalidLocationCode, code);
            }
            // Local-id lookup yields a one-element collection, so the duplicate branch below never
            // applies to it.
            result = Collections.singleton(this.resolvingByLocalId.getByLocalId(Store.class, localId));
        } else {
            result = null;
        }
        if (result == null) {
            throw RestoException.format("Not Implemented: " + resolvingType, new Object[0]);
        }
        if (result.isEmpty()) {
            throw DisplayableException.error(RestoServerErrors.StoreObjectCode, code, name);
        } else if (result.size() != 1) {
            throw DisplayableException.error(RestoServerErrors.StoreObjectWithCodeHasDuplicates, Integer.valueOf(result.size()), code);
        } else {
            return (Store) result.iterator().next();
        }
    }

    @Nullable
    public User tryResolveSupplier(@Nullable String supplierCode, @Nullable String supplierINN) {
        if (StringUtils.hasText(supplierCode) || StringUtils.hasText(supplierINN)) {
            return resolveSupplier(supplierCode, supplierINN);
        }
        return null;
    }

    @NotNull
    public User resolveSupplier(@Nullable String supplierCode, @Nullable String supplierINN) {
        // The SUPPLIER_RESOLVING id selects SupplierCodeIdentifier by default, so supplierINN is
        // used only if the configured identifier is SupplierInnIdentifer.
        User supplier = resolveUser(supplierCode, supplierINN, SUPPLIER_RESOLVING);
        if (supplier == null) {
            throw DisplayableException.error(RestoServerErrors.ProviderIsNotFound, supplierCode, supplierINN);
        }
        return supplier;
    }

    @Nullable
    public User resolveUser(@Nullable String userCode, @Nullable String userINN, @Nullable String resolvingId) {
        MappingIdentifier key;
        Collection<PersistedEntity> result;
        Class<? extends MappingIdentifier> resolvingType = getResolvingClass(User.class, resolvingId);
        Multimap<MappingIdentifier, PersistedEntity> mapForMapping = getMappings(User.class, resolvingType);
        if (resolvingType.equals(UserCodeIdentifier.class)) {
            key = UserCodeIdentifier.add(userCode);
            result = Collections.emptySet();
        } else if (resolvingType.equals(SupplierCodeIdentifier.class)) {
            key = SupplierCodeIdentifier.add(userCode);
            result = Collections.emptySet();
        } else if (resolvingType.equals(ClientCodeIdentifier.class)) {
            key = ClientCodeIdentifier.add(userCode);
            result = Collections.emptySet();
        } else if (resolvingType.equals(SupplierInnIdentifer.class)) {
            key = SupplierInnIdentifer.add(userINN);
            result = Collections.emptySet();
        } else {
            key = null;
            result = null;
        }
        if (key != null) {
            result = mapForMapping.get(key);
        }
        if (result == null) {
            throw RestoException.format("Not Implemented: " + resolvingType, new Object[0]);
        } else if (result.size() != 1) {
            return null;
        } else {
            return (User) result.iterator().next();
        }
    }

    /**
     * The map for an entity and identifier class pair is built by createMap on first request.
     * Every later call with the same pair returns that cached instance.
     */
    private <T extends PersistedEntity> Multimap<MappingIdentifier, PersistedEntity> getMappings(@NotNull Class<T> cls, @NotNull Class<? extends MappingIdentifier> resolvingClass) {
        MappingStrategyKey mappingKey = new MappingStrategyKey(cls, resolvingClass);
        Multimap<MappingIdentifier, PersistedEntity> result = this.mappings.get(mappingKey);
        if (result == null) {
            result = createMap(cls, resolvingClass);
            this.mappings.put(mappingKey, result);
        }
        return result;
    }

    @Nullable
    public Store getDefaultStore(@Nullable String defaultStoreCode, @Nullable String defaultStoreName, @NotNull List<ExternalDocumentItem> items) {
        if (StringUtils.hasText(defaultStoreCode) || StringUtils.hasText(defaultStoreName)) {
            return resolveStore(defaultStoreCode, defaultStoreName);
        }
        // Without an explicit store, use the one shared by all items, or none if they differ
        Store defaultStore = null;
        // Items without a store are skipped, but every store item is resolved, so one unknown
        // store code throws here. Stores A, A give A; stores A, B give null as soon as B is seen;
        // no store items give null.
        for (ExternalDocumentItem item : items) {
            if (item instanceof ExternalStoreDocumentItem) {
                ExternalStoreDocumentItem inventoryItem = (ExternalStoreDocumentItem) item;
                Store store = resolveStore(inventoryItem.getStoreCode(), inventoryItem.getStoreName());
                if (defaultStore == null) {
                    defaultStore = store;
                } else if (!defaultStore.equals(store)) {
                    return null;
                }
            }
        }
        return defaultStore;
    }

    @NotNull
    public static Account resolveAccountByCode(@NotNull String accountCode) {
        for (Account account : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Account.class)) {
            if (Objects.equal(accountCode, account.getCode())) {
                return account;
            }
        }
        throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.CanNotBeFoundDueTo), accountCode));
    }

    @NotNull
    public Account resolveAccount(@Nullable ExternalAccount externalAccount, Account defaultAccount) {
        Account account;
        if (externalAccount != null && StringUtils.hasText(externalAccount.getCode())) {
            account = resolveAccountByCode(externalAccount.getCode());
        } else {
            account = defaultAccount;
        }
        return account;
    }
}
