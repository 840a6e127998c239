/*
 * Exposes remote operations that move nomenclature, price lists and assembly charts between resto
 * and an external reference system. Every nomenclature import builds one
 * ReferenceResolvingStrategy from the client info and converts the external objects to internal
 * entities through it. It then calls validateUninitializedEntities, saveImportedEntities per
 * entity class and finally saveEntities, always in that order. Exports read entities from
 * EntityManager or AssemblyChartTable and convert them with a ReferenceExportContext, whose
 * external keys are local ids. The price list ops load database documents before opening a
 * transaction and merge them with entity manager documents inside runTransacted or callTransacted.
 */
package resto.transfer.reference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.documents.AbstractDocument;
import resto.back.documents.AllMenuChangeDocumentsHelper;
import resto.back.documents.DocumentService;
import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartTable;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.recompute.StoreSessionAccessor;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Transactional;
import resto.db.XMLConverter;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.transfer.ClientInfo;
import resto.transfer.ExportContext;
import resto.transfer.ImportResolvingStrategy;
import resto.transfer.MappingConst;
import resto.transfer.menu.ExternalAssemblyChart;
import resto.transfer.menu.ExternalChoiceBindingInfo;
import resto.transfer.menu.ExternalMenuGroup;
import resto.transfer.menu.ExternalMenuItem;
import resto.transfer.menu.ExternalNomenclature;
import resto.transfer.menu.ExternalTreeMenuChangeDocument;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "referenceIntegration")
public class ReferenceIntegrationService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Импорт номенклатуры из внешней системы
     *
     * @param nomenclature - номенклатура
     * @param importType   - полный или выборочный
     */
    @Op(waitFlush = true)
    public static void importNomenclature(@Arg("clientInfo") @NotNull ClientInfo clientInfo,
                                          @Arg("nomenclature") @NotNull ExternalNomenclature nomenclature,
                                          @Arg("importType") int importType) {
        LOG.info("importMenuGroups, nomenclature=" + nomenclature + ", importType=" + importType);

        // The one strategy is passed to every conversion and to the save calls, so it carries the
        // entities resolved during conversion through to validation and saving.
        final ImportResolvingStrategy resolvingStrategy = ReferenceResolvingStrategy.newInstance(clientInfo);
        final List<ProductGroup> productGroups = com.google.common.collect.Lists.newArrayList();
        // Groups are converted before menu items, so the groups of this nomenclature have already
        // gone through the strategy when the items are converted.
        for (ExternalMenuGroup menuGroup : nomenclature.getGroups()) {
            ProductGroup productGroup = ExternalMenuGroup.toInternal(menuGroup, resolvingStrategy);
            productGroups.add(productGroup);
        }

        final List<Product> products = com.google.common.collect.Lists.newArrayList();
        for (ExternalMenuItem menuItem : nomenclature.getMenuItems()) {
            Product p = menuItem.toInternal(resolvingStrategy);
            products.add(p);
        }
        // A second pass runs only after every item has been converted, so when modifiers are set
        // each item of this nomenclature is already known to the strategy, whatever its position
        // in the list.
        for (ExternalMenuItem menuItem : nomenclature.getMenuItems()) {
            ExternalMenuItem.setModifiers(menuItem, resolvingStrategy);
        }

        // Validation comes before any save, here and in every other import op.
        resolvingStrategy.validateUninitializedEntities();
        // The last argument is true only when importType equals the id of REFERENCE_IMPORT_FULL;
        // any other value, including an unknown one, gives a non-full save. Groups are saved
        // before products.
        resolvingStrategy.saveImportedEntities(productGroups, ProductGroup.class, MappingConst.REFERENCE_IMPORT_FULL.getId() == importType);
        resolvingStrategy.saveImportedEntities(products, Product.class, MappingConst.REFERENCE_IMPORT_FULL.getId() == importType);
        // saveEntities runs last, after the per-class saves have been handed their lists.
        resolvingStrategy.saveEntities();

        LOG.info("importMenuGroups finish");
    }

    /**
     * Импорт групп из внешней системы
     */
    @Op(waitFlush = true)
    public static void importGroups(@Arg("clientInfo") @NotNull ClientInfo clientInfo,
                                    @Arg("groups") @NotNull List<ExternalMenuGroup> groups,
                                    @Arg("importType") int importType) {
        LOG.info("importGroups, groups=" + groups.size() + ", importType=" + importType);

        final ImportResolvingStrategy resolvingStrategy = ReferenceResolvingStrategy.newInstance(clientInfo);
        final List<ProductGroup> productGroups = com.google.common.collect.Lists.newArrayList();
        for (ExternalMenuGroup menuGroup : groups) {
            final ProductGroup productGroup = ExternalMenuGroup.toInternal(menuGroup, resolvingStrategy);
            productGroups.add(productGroup);
        }

        // Same validate, save, saveEntities order as importNomenclature, for groups only; an empty
        // list still runs all three steps.
        resolvingStrategy.validateUninitializedEntities();
        resolvingStrategy.saveImportedEntities(productGroups, ProductGroup.class, MappingConst.REFERENCE_IMPORT_FULL.getId() == importType);
        resolvingStrategy.saveEntities();

        LOG.info("importGroups finish");
    }

    /**
     * Импорт продуктов из внешней системы
     */
    @Op(waitFlush = true)
    public static void importProducts(@Arg("clientInfo") @NotNull ClientInfo clientInfo,
                                      @Arg("items") @NotNull List<ExternalMenuItem> items,
                                      @Arg("importChoiceBinding") boolean importChoiceBinding,
                                      @Arg("importType") int importType) {
        LOG.info("importProducts, items=" + items.size() + ", importType=" + importType);

        final ImportResolvingStrategy resolvingStrategy = ReferenceResolvingStrategy.newInstance(clientInfo);
        final List<Product> products = com.google.common.collect.Lists.newArrayList();
        for (ExternalMenuItem menuItem : items) {
            final Product p = menuItem.toInternal(resolvingStrategy);
            products.add(p);
        }
        // Modifiers are set only on request, and only after the whole item list is converted, for
        // the same reason as in importNomenclature.
        if (importChoiceBinding) {
            for (ExternalMenuItem menuItem : items) {
                ExternalMenuItem.setModifiers(menuItem, resolvingStrategy);
            }
        }

        resolvingStrategy.validateUninitializedEntities();
        resolvingStrategy.saveImportedEntities(products, Product.class, MappingConst.REFERENCE_IMPORT_FULL.getId() == importType);
        resolvingStrategy.saveEntities();

        LOG.info("importProducts finish");
    }

    /**
     * Импорт связей модификаторов из внешней системы
     */
    @Op(waitFlush = true)
    public static void importChoiceBindings(@Arg("clientInfo") @NotNull ClientInfo clientInfo,
                                            @Arg("items") @NotNull List<ExternalChoiceBindingInfo> items) {
        LOG.info("importChoiceBindings, items=" + items.size());

        final ImportResolvingStrategy resolvingStrategy = ReferenceResolvingStrategy.newInstance(clientInfo);
        final List<Product> products = com.google.common.collect.Lists.newArrayList();
        // Each binding info yields one Product, which is then saved like any imported product.
        for (ExternalChoiceBindingInfo choiceBindingInfo : items) {
            products.add(ExternalChoiceBindingInfo.toInternal(choiceBindingInfo, resolvingStrategy));
        }

        resolvingStrategy.validateUninitializedEntities();
        // The full flag is always false here, so a binding import is never treated as a full
        // import.
        resolvingStrategy.saveImportedEntities(products, Product.class, false);
        resolvingStrategy.saveEntities();

        LOG.info("importChoiceBindings finish");
    }

    /**
     * Экспорт номенклатуры из ресто
     */
    @Op
    public static ExternalNomenclature exportNomenclature(@Arg("clientInfo") ClientInfo clientInfo,
                                                          @Arg("includeDeleted") boolean includeDeleted) {

        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        ExternalNomenclature result = new ExternalNomenclature();
        // The export context maps each entity to its local id as its external key.
        final ExportContext mapping = new ReferenceExportContext(clientInfo);
        // includeDeleted chooses getAll over getAllNotDeletedCopy, for groups here and for
        // products below.
        for (ProductGroup productGroup : (includeDeleted ? em.getAll(ProductGroup.class) : em.getAllNotDeletedCopy(ProductGroup.class))) {
            ExternalMenuGroup group = ExternalMenuGroup.toExternal(productGroup, mapping);
            // A group whose conversion returns null is left out of the result; items below are
            // filtered the same way.
            if (group != null) {
                result.getGroups().add(group);
            }
        }

        Collection<Product> products = includeDeleted ? em.getAll(Product.class) : em.getAllNotDeletedCopy(Product.class);
        // The license check is done once before the loop, and its result is passed to every item
        // conversion.
        boolean isTaxCategoryFromPriceListLicensed = LicenseService.isModulePresent(ModuleId.TAXCATEGORY_IN_PRICECHANGEORDER.getValue());
        for (Product product : products) {
            ExternalMenuItem item = ExternalMenuItem.toExternal(product, mapping, isTaxCategoryFromPriceListLicensed);
            if (item != null)
                result.getMenuItems().add(item);
        }
        return result;
    }

    /**
     * Импорт документа прайслиста
     */
    @Op
    @NotTransacted
    public static void importPriceList(@Arg("clientInfo") ClientInfo clientInfo, @Arg("document") ExternalTreeMenuChangeDocument document) {
        LOG.info("importPriceList, number=" + document.getNumber() + ", date=" + document.getDate());
        ImportResolvingStrategy resolvingStrategy = ReferenceResolvingStrategy.newInstance(clientInfo);

        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);

        // A negative load-days offset skips the database lookup and uses an empty list. Otherwise
        // documents with this number are loaded here, outside any transaction, since the op is
        // NotTransacted.
        List<TreeMenuChangeDocument> dbDocuments = restoProperties.getMenuChangeDocumentLoadDaysOffset() < 0 ?
                new ArrayList<>() :
                AllMenuChangeDocumentsHelper.loadByNumberDb(document.getNumber());
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Only the merge and the save run inside the transaction started by runTransacted.
        em.runTransacted(() -> importPriceListImpl(document, dbDocuments, resolvingStrategy));
    }

    /* Сохранение импортируемого прайслиста
     *
     * @param externalDocument Импортируемый прайслист
     * @param dbDocuments      Состав документов, загруженный ранее
     */
    @Transactional
    private static void importPriceListImpl(@NotNull ExternalTreeMenuChangeDocument externalDocument,
                                            @NotNull List<TreeMenuChangeDocument> dbDocuments,
                                            @NotNull ImportResolvingStrategy resolvingStrategy) {
        // Documents from the entity manager are combined with the ones loaded from the database;
        // this import passes true as the third argument, while the export passes false.
        List<TreeMenuChangeDocument> emDocuments = AllMenuChangeDocumentsHelper.loadByNumberEm(externalDocument.getNumber());
        List<TreeMenuChangeDocument> allDocuments = AllMenuChangeDocumentsHelper.combineEmAndDbDocuments(emDocuments, dbDocuments, true);
        TreeMenuChangeDocument loadedDocument = AllMenuChangeDocumentsHelper.firstOrNull(allDocuments, externalDocument.getNumber());
        // toInternal receives a deep clone, so changes made while applying the external document
        // are not made on the instance held in the combined list.
        loadedDocument = XMLConverter.INSTANCE.deepClone(loadedDocument, false);

        TreeMenuChangeDocument documentToImport = ExternalTreeMenuChangeDocument.toInternal(externalDocument, loadedDocument, resolvingStrategy);
        DocumentService.saveOrUpdateDocument(documentToImport, null);
        LOG.info("importPriceList finish");
    }

    /**
     * Экспорт прайслиста
     */
    @Op
    @Nullable
    @NotTransacted
    public static ExternalTreeMenuChangeDocument exportPriceList(@Arg("clientInfo") ClientInfo clientInfo, @Arg("number") String number) {
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);

        // Same negative-offset rule as importPriceList: the database lookup is skipped and an
        // empty list is used.
        List<TreeMenuChangeDocument> dbDocuments = restoProperties.getMenuChangeDocumentLoadDaysOffset() < 0 ?
                new ArrayList<>() :
                AllMenuChangeDocumentsHelper.loadByNumberDb(number);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // callTransacted hands back the result of exportPriceListImpl, which may be null.
        return em.callTransacted(() -> exportPriceListImpl(dbDocuments, number));
    }

    /**
     * Экспорт прайслиста
     */
    @Nullable
    @Transactional
    private static ExternalTreeMenuChangeDocument exportPriceListImpl(@NotNull List<TreeMenuChangeDocument> dbDocuments, String number) {
        List<TreeMenuChangeDocument> emDocuments = AllMenuChangeDocumentsHelper.loadByNumberEm(number);
        List<TreeMenuChangeDocument> allDocuments = AllMenuChangeDocumentsHelper.combineEmAndDbDocuments(emDocuments, dbDocuments, false);
        final TreeMenuChangeDocument loadedDocument = AllMenuChangeDocumentsHelper.firstOrNull(allDocuments, number);
        // When no combined document has this number, the op returns null instead of throwing.
        if (loadedDocument == null) {
            return null;
        }
        return ExternalTreeMenuChangeDocument.toExternal(loadedDocument);
    }

    /**
     * Импорт схем сборки
     *
     * @param assemblyCharts - импортируемые схемы
     */
    @Op
    public static void importAssemblyCharts(@Arg("clientInfo") ClientInfo clientInfo, @Arg("assemblyCharts") List<ExternalAssemblyChart> assemblyCharts) {
        LOG.info("importAssemblyCharts, size=" + assemblyCharts.size());

        final ImportResolvingStrategy resolvingStrategy = ReferenceResolvingStrategy.newInstance(clientInfo);
        final StoreSessionAccessor storeSessionAccessor = RestoServiceLocator.get(StoreSessionAccessor.class);
        final AssemblyChartTable assemblyChartTable = RestoServiceLocator.get(AssemblyChartTable.class);
        List<AssemblyChart> charts = com.google.common.collect.Lists.newArrayList();
        for (ExternalAssemblyChart assemblyChart : assemblyCharts) {
            // All charts are converted before the store session is touched, so a failing
            // conversion leaves the session as it was.
            charts.add(ExternalAssemblyChart.toInternal(assemblyChart,
                    assemblyChartTable, resolvingStrategy));
        }

        // beginUpdate is called only when no session is open yet; endUpdate in the finally block
        // runs even if an insert throws.
        if (!storeSessionAccessor.isOpened()) {
            storeSessionAccessor.beginUpdate();
        }
        try {
            for (AssemblyChart assemblyChart : charts) {
                // Charts are inserted or updated one at a time; one that throws stops the rest but
                // still reaches endUpdate.
                assemblyChartTable.insertOrUpdateItem(assemblyChart, true);
            }
        } finally {
            storeSessionAccessor.endUpdate();
        }

        LOG.info("importAssemblyCharts finish");
    }

    /**
     * Экспорт схем сборки
     *
     * @param allHistory - экспорт всей или только актуальной части схемы
     */
    @Op
    public static List<ExternalAssemblyChart> exportAssemblyCharts(@Arg("clientInfo") ClientInfo clientInfo, @Arg("allHistory") boolean allHistory) {

        List<ExternalAssemblyChart> result = com.google.common.collect.Lists.newArrayList();
        final AssemblyChartTable assemblyChartTable = RestoServiceLocator.get(AssemblyChartTable.class);

        // Taken once, so with allHistory false every product's chart is picked for the same
        // moment.
        final Date now = new Date();

        // allHistory true exports every chart of each product; otherwise only the chart valid at
        // now is exported, and a product with none at that moment is skipped.
        for (Product product : assemblyChartTable.getAllKeys()) {
            if (allHistory) {
                for (AssemblyChart chart : assemblyChartTable.getAll(product)) {
                    result.add(ExternalAssemblyChart.toExternal(chart));
                }
            } else {
                AssemblyChart chart = assemblyChartTable.getByDate(product, now);
                if (chart != null) {
                    result.add(ExternalAssemblyChart.toExternal(chart));
                }
            }
        }

        return result;
    }

}
