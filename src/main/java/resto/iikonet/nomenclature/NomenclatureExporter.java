/*
 * Exports the nomenclature (groups, products, hierarchies, categories, scales, sizes and
 * per-department prices) to iikoBiz, sending only entities whose revision is above the last
 * exported revision, plus products whose price-list data changed. doExchangeInDepartment first
 * builds a price list snapshot in one database session, then exportInternal runs in a second
 * session: it reads the stored export event, builds the request, authorizes, sends the
 * nomenclature and then the images one by one, and finally saves the new revision and server id
 * into the export event. That event is the state shared between runs; when it is absent the last
 * revision is taken as -1 and everything is sent. A separate helper writes the images of all
 * hierarchies to a directory as files.
 */
package resto.iikonet.nomenclature;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.images.ImageService;
import resto.back.pricing.DepartmentPriceCategoryKey;
import resto.back.pricing.PricingService;
import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.back.store.ProductGroup;
import resto.back.store.ProductScale;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeKey;
import resto.back.store.ProductsService;
import resto.back.store.api.ExternalHierarchy;
import resto.back.store.api.ExternalHierarchyProduct;
import resto.back.store.api.ExternalHierarchyTreeEntity;
import resto.back.store.api.ExternalHierarchyTreeEntityImage;
import resto.back.store.api.NomenclatureImporterClient;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.config.tableseditor.SavedImage;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.revisions.RevisionManager;
import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.terminal.dao.DeliveryTerminalDao;
import resto.event.UserEventBuilder;
import resto.frontDelivery.products.ProductsHelper;
import resto.iikonet.IikoBizExchangeParameters;
import resto.iikonet.IikoNetImporter;
import resto.iikonet.ReplicationResult;
import resto.iikonet.UploadRequest;
import resto.iikonet.UploadType;
import resto.iikonet.dao.IikoNetDao;
import resto.iikonet.nomenclature.upload.NomenclatureUploadRequest;
import resto.iikonet.nomenclature.upload.ProductsHierarchyUpload;
import resto.iikonet.nomenclature.upload.SingleImageUpload;
import resto.licensing.LicenseService;
import resto.utils.DecimalUtils;
import resto.utils.Functions;
import resto.utils.ProductHelper;
import resto.utils.log4j.RestoLogger;

/**
 * Номенклатура => Выгрузка в iikoNet
 */
public class NomenclatureExporter extends IikoNetImporter implements NomenclatureImporterClient {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Reads and saves the single export event that carries the last exported revision and server
     * id between runs.
     */
    @NotNull
    private final IikoNetDao iikoNetDao;

    /**
     * Used for the three remote calls of an export, in this order: authorize, sendNomenclature,
     * then sendImage per image.
     */
    @NotNull
    private final IikoBizRestNomenclatureClient nomenclatureClient;
    private final boolean importImages;
    private final boolean forceReload;

    public NomenclatureExporter(@NotNull EntityManager em, @NotNull IikoNetDao iikoNetDao,
                                @NotNull IikoBizRestNomenclatureClient nomenclatureClient, boolean importImages, boolean forceReload) {
        // The entity manager goes to the superclass and is used by every query below through the
        // inherited em field.
        super(em);

        this.nomenclatureClient = nomenclatureClient;
        this.iikoNetDao = iikoNetDao;
        this.importImages = importImages;
        this.forceReload = forceReload;
    }

    /**
     * Выгрузка изображений номенклатуры в файлы
     *
     * @param directory - директория, в которую требуется выгрузить изображения
     */
    public void saveImagesToDirectory(@NotNull String directory) {
        LOG.info("Saving images to directory");

        // Hierarchies are loaded first; walking their entries and images is then done inside a
        // HibernateSession so those associations are read within a database session.
        Collection<ExternalHierarchy> externalHierarchyList = em.getAll(ExternalHierarchy.class);
        HibernateSession.exec(() -> saveImagesToDirectoryInDbSession(directory, externalHierarchyList));
    }

    /**
     * Saves every image of every entry of every hierarchy; because saveImage rethrows, the first
     * failure stops the remaining images.
     */
    private static void saveImagesToDirectoryInDbSession(String directory, Collection<ExternalHierarchy> externalHierarchyList) {
        for (ExternalHierarchy hierarchy : externalHierarchyList) {
            for (ExternalHierarchyTreeEntity treeEntity : hierarchy.getHierarchy()) {
                for (ExternalHierarchyTreeEntityImage image : treeEntity.getImages()) {
                    saveImage(directory, image);
                }
            }
        }
    }

    /**
     * Writes one image as a jpg file named by the saved image id inside the directory, using
     * revision 0 of the image. The directory is created on demand with mkdirs, which also creates
     * missing parent directories.
     */
    private static void saveImage(String directoryPath, ExternalHierarchyTreeEntityImage image) {
        FileOutputStream outputStream = null;
        try {
            File directory = new File(directoryPath);
            if (!directory.exists()) {
                // If the directory cannot be created, the image is skipped silently and nothing is
                // thrown.
                if (!directory.mkdirs()) return;
            }

            SavedImage savedImage = ImageService.loadImageByIdAndRevision(image.getImage().getImageId(), 0);
            File file = new File(directoryPath, String.format("%s.jpg", savedImage.getId()));

            outputStream = new FileOutputStream(file);
            outputStream.write(savedImage.getData());
            outputStream.flush();
        } catch (Exception ex) {
            // Any failure while loading or writing is wrapped by RestoException.rethrow; the
            // finally block still runs and closes the stream.
            throw RestoException.rethrow(ex);
        } finally {
            // закрываем поток
            if (outputStream != null) {
                // A failure while closing is also rethrown, and an exception thrown from finally
                // replaces one already propagating from the try block.
                closeFileStream(outputStream);
            }
        }
    }

    private static void closeFileStream(FileOutputStream outputStream) {
        try {
            outputStream.close();
        } catch (Exception exception) {
            throw RestoException.rethrow(exception);
        }
    }

    /**
     * Two separate sessions: the first handles force reload and builds the snapshot, so
     * getUpdatedPriceListSnapshot reads the export event only after handleForceReload has run; the
     * second exports. The parameters are cast to NomenclatureExportParameters, so any other
     * parameter type fails with ClassCastException.
     */
    @Override
    protected void doExchangeInDepartment(Guid licenseId, DepartmentEntity department, IikoBizExchangeParameters parameters) {
        PriceListSnapshot priceListSnapshot = HibernateSession.exec(() -> {
            handleForceReload(parameters);
            return getUpdatedPriceListSnapshot(department);
        });

        HibernateSession.exec(() ->
                exportInternal(LicenseService.processAndGetCrmIdNotNull(), priceListSnapshot, (NomenclatureExportParameters) parameters));
    }

    @Override
    @NotNull
    protected String getUserEventType() {
        // Event type name handed to the base class for user events of this export.
        return "nomenclatureExportEvent";
    }

    /**
     * Adds export counters to the user event. The level and product counts come from the
     * WEB_CLIENT hierarchy upload; with none they stay 0, and with several the last one wins. The
     * image count is the one stored on the request by exportInternal.
     */
    @Override
    protected void setSpecificUserEventParameters(@NotNull UserEventBuilder builder, @NotNull UploadRequest request,
                                                  @NotNull ReplicationResult result, @NotNull IikoBizExchangeParameters parameters) {
        int hierarchyLevelsWebExportedQuantity = 0;
        int productsWebExportedQuantity = 0;

        // сохраняем количество уровней и товаров веб-иерархии
        NomenclatureUploadRequest nomenclatureRequest = (NomenclatureUploadRequest) request;
        for (ProductsHierarchyUpload productsHierarchyUpload : nomenclatureRequest.getProductHierarchies()) {
            if (productsHierarchyUpload.getType() == ProductsHierarchyType.WEB_CLIENT) {
                hierarchyLevelsWebExportedQuantity = productsHierarchyUpload.getLevels().size();
                productsWebExportedQuantity = productsHierarchyUpload.getProducts().size();
            }
        }

        builder.setAttribute("hierarchyLevelsWebExportedQuantity", hierarchyLevelsWebExportedQuantity);
        builder.setAttribute("productsWebExportedQuantity", productsWebExportedQuantity);
        builder.setAttribute("nomenclatureImagesUploadedQuantity", nomenclatureRequest.getImagesCount());
        builder.setAttribute("forceReload", parameters.isForceReload());
    }

    @Override
    protected void resetIikoNetExchangeEvent() {
        iikoNetDao.resetIikoNetNomenclatureExportEvent();
    }

    /**
     * Синхронизировать номенклатуру iiko и iikoNet
     */
    public void doExchange() {
        // Runs the inherited exchange with NomenclatureExportParameters built from the constructor
        // flags, which is the type the cast in doExchangeInDepartment requires.
        doExchange(new NomenclatureExportParameters(forceReload, importImages));
    }

    /**
     * Runs the whole upload for one CRM id. The export event read here still describes the
     * previous run and decides which entities count as changed; it is advanced only after all
     * sends complete.
     */
    private void exportInternal(String crmId, PriceListSnapshot priceListSnapshot, NomenclatureExportParameters parameters) {
        LOG.info(String.format("JMS: Start export nomenclature, crmId: %s", crmId));

        // Read before the request is built; this value becomes the baseline that the next run
        // compares revisions against.
        int maxCommittedRevision = RestoServiceLocator.get(RevisionManager.class).getMaxCommittedRevision();

        // в данный момент хранится информация о прошлом состоянии выгрузки
        IikoNetNomenclatureExportEvent exportEvent = iikoNetDao.getIikoNetNomenclatureExportEvent();
        // The builder already holds the changed sets, computed from the event's last exported
        // revision.
        NomenclatureUploadRequestBuilder revisionRequestBuilder = buildRequest(exportEvent, crmId, priceListSnapshot, parameters);
        NomenclatureUploadRequest uploadRequest = revisionRequestBuilder.getRequest();

        if (uploadRequest != null && (uploadRequest.hasChanges() || revisionRequestBuilder.hasImagesToUpload())) {
            // Authorization comes before any data is sent; on error a failure user event is saved
            // in its own session and the result goes to throwIfErrorOnIikoNet.
            ReplicationResult authReplicationResult = nomenclatureClient.authorize(crmId,
                    uploadRequest.getKnownServerId(),
                    LicenseService.getCurrentLicenseHwId(),
                    UploadType.NOMENCLATURE_UPLOAD);

            if (authReplicationResult.isError()) {
                HibernateSession.exec(() -> saveFailUserEvent());
                throwIfErrorOnIikoNet(authReplicationResult);
            }

            // The whole nomenclature goes in one call; the server id in its result is compared
            // with the stored one below.
            NomenclatureReplicationResult replicationResult = nomenclatureClient.sendNomenclature(uploadRequest);

            throwIfErrorOnIikoNet(replicationResult);

            // изображения выгружаются по одному
            int imagesCount = 0;

            // Images are sent only when image import is enabled, one call per image.
            // getEntityImage returns null for images that need not be sent, and those are skipped.
            // The post-increment logs a zero-based index, so after three sent images the log shows
            // 0, 1 and 2 and imagesCount ends at 3.
            if (parameters.isImportImages()) {

                for (ExternalHierarchy hierarchy : revisionRequestBuilder.getHierarchies()) {

                    for (ExternalHierarchyTreeEntity entry : hierarchy.getHierarchy()) {
                        for (ExternalHierarchyTreeEntityImage image : entry.getImages()) {

                            final SingleImageUpload imageUpload = revisionRequestBuilder.getEntityImage(
                                    entry,
                                    entry.getId(),
                                    image.getImage().getImageId());

                            if (imageUpload != null) {
                                LOG.info(String.format("HTTP: sending %s image. Image id: %s, entityId: %s",
                                        imagesCount++,
                                        imageUpload.getId(),
                                        imageUpload.getEntityId()));

                                // отправляем изображение
                                nomenclatureClient.sendImage(imageUpload);
                            }
                        }
                    }
                }
            }

            // Stored on the request so setSpecificUserEventParameters can report it through
            // getImagesCount.
            uploadRequest.setImagesCount(imagesCount);

            // On the first export the event is created with the current revision and the returned
            // server id, so the comparison below matches and the else branch runs.
            if (exportEvent == null) {
                exportEvent = new IikoNetNomenclatureExportEvent(maxCommittedRevision, new Date(), Guid.parseUUID(replicationResult.getServerId()));
            }

            // Server ids are compared as strings. When iikoBiz reports a different server,
            // resetServer is called with the new id, and in this branch the last exported revision
            // and exchange date are not advanced.
            if (!StringUtils.equals(replicationResult.getServerId().toString(), exportEvent.getServerId().toString())) {
                // БД отличается с базой iikobiz, установим новый сервер и очистим данные экспорта
                LOG.info(String.format("JMS: incorrect serverId, stored: %s, got %s", exportEvent.getServerId(), replicationResult.getServerId()));

                exportEvent.resetServer(Guid.parseUUID(replicationResult.getServerId()));

            } else {

                exportEvent.setLastExchangeDate(new Date());

                exportEvent.setLastExportedRevision(maxCommittedRevision);
            }

            // Saved only when every step above has finished; an exception thrown earlier skips
            // this save, so the next run starts from the previous revision again.
            iikoNetDao.saveIikoNetExchangeEvent(exportEvent);

            saveUserEvent(uploadRequest, replicationResult, parameters);

        } else {
            LOG.info("JMS: Nomenclature is already up-to-date on iikoBiz");
        }

        LOG.info("JMS: Export nomenclature done");
    }

    /**
     * Computes the changed sets and builds the request. Without an export event the last revision
     * is -1, so every entity with a revision of 0 or more counts as changed, and the server id
     * passed on is null. changedProducts is computed first because the hierarchy filter needs it.
     * build must run before getRequest is read.
     */
    @NotNull
    private NomenclatureUploadRequestBuilder buildRequest(@Nullable IikoNetNomenclatureExportEvent exportEvent,
                                                          @NotNull String crmId, @NotNull PriceListSnapshot priceListSnapshot,
                                                          @NotNull IikoBizExchangeParameters parameters) {
        int maxExportedRevision = exportEvent != null ? exportEvent.getLastExportedRevision() : -1;

        UUID serverId = exportEvent != null ? exportEvent.getServerId().toUUID() : null;

        Collection<Product> changedProducts = getChangedProducts(maxExportedRevision, priceListSnapshot);
        NomenclatureUploadRequestBuilder builder = new NomenclatureUploadRequestBuilder(em, crmId, serverId,
                maxExportedRevision,
                parameters.isForceReload(),
                getChangedGroups(maxExportedRevision),
                changedProducts,
                getChangedHierarchies(maxExportedRevision, changedProducts),
                priceListSnapshot, ((NomenclatureExportParameters) parameters).isImportImages(), getChangedProductCategories(maxExportedRevision),
                getProductScales(maxExportedRevision), getProductSizes(maxExportedRevision));
        builder.build(crmId);

        return builder;
    }

    /**
     * Loads all categories in a transaction and keeps those with a newer revision: with a last
     * exported revision of 120, revision 121 is kept and 120 is dropped.
     */
    private Collection<ProductCategory> getChangedProductCategories(int maxExportedRevision) {
        return em.callTransacted(() -> Functions.filter(
                em.getAll(ProductCategory.class), productCategory -> productCategory.getRevision() > maxExportedRevision));
    }

    /**
     * Same revision filter as for categories, applied to product scales.
     */
    private Collection<ProductScale> getProductScales(int maxExportedRevision) {
        return em.callTransacted(() -> Functions.filter(
                em.getAll(ProductScale.class), productScale -> productScale.getRevision() > maxExportedRevision));
    }

    /**
     * Same revision filter, applied to product sizes.
     */
    private Collection<ProductSize> getProductSizes(int maxExportedRevision) {
        return em.callTransacted(() -> Functions.filter(
                em.getAll(ProductSize.class), productSize -> productSize.getRevision() > maxExportedRevision));
    }

    /**
     * A hierarchy is sent when its own revision is newer; otherwise the decision depends on the
     * changed products found in its entries.
     */
    private Collection<ExternalHierarchy> getChangedHierarchies(final int maxExportedRevision, @NotNull final Collection<Product> changedProducts) {
        return em.callTransacted(() -> Functions.filter(em.getAll(ExternalHierarchy.class), new Predicate<ExternalHierarchy>() {

            @Override
            public boolean apply(ExternalHierarchy hierarchy) {
                if (hierarchy.getRevision() > maxExportedRevision) {
                    /* Если ревизия ExternalHierarchy > maxExportedRevision - сразу возвращаем true*/
                    return true;
                } else {
                    /* Дополнительно проверяем товары иерархии*/
                    for (ExternalHierarchyTreeEntity e : hierarchy.getHierarchy()) {
                        if (e instanceof ExternalHierarchyProduct) {
                            Product product = ((ExternalHierarchyProduct) e).getProduct();
                            // проверка, что продукт из списка изменившихся продуктов
                            if (changedProducts.contains(product)) return true;
                        }
                    }

                    return false;
                }
            }
        }));
    }

    /**
     * Groups are selected by revision alone; price changes do not affect them.
     */
    private Collection<ProductGroup> getChangedGroups(final int maxExportedRevision) {
        return em.callTransacted(() -> Functions.filter(em.getAll(ProductGroup.class), new Predicate<ProductGroup>() {

            @Override
            public boolean apply(ProductGroup group) {
                /* Если ревизия группы > maxExportedRevision - возвращаем true*/
                return group.getRevision() > maxExportedRevision;
            }
        }));
    }

    /**
     * A product is sent when its revision is newer, or when its snapshot item reports a price-list
     * change. Products missing from the snapshot, that is, absent from the department price list,
     * are selected by revision only.
     */
    private Collection<Product> getChangedProducts(final int maxExportedRevision, @NotNull final PriceListSnapshot priceListSnapshot) {
        return em.callTransacted(() -> Functions.filter(em.getAll(Product.class), new Predicate<Product>() {
            @Override
            public boolean apply(Product product) {
                if (product.getRevision() > maxExportedRevision) {
                    return true;
                } else {
                    //если хоть какой-то параметр прайс листа поменялся, отправляем продукт заново
                    IikoNetPriceListSnapshotItem snapshotItem = priceListSnapshot.getItems().get(product);

                    return snapshotItem != null && snapshotItem.isChanged();
                }
            }
        }));
    }

    /**
     * Builds price data per product for the exporting department and for the department of every
     * active delivery terminal. Each item records the department price, terminal prices that
     * differ from it, terminals where the product is not in the menu, and whether it is in the
     * department menu.
     */
    @NotNull
    private PriceListSnapshot getUpdatedPriceListSnapshot(@NotNull DepartmentEntity departmentEntity) {
        LOG.debug("Price list snapshot generation started.");
        // Price list items for the operational date; several sizes of one product collapse into a
        // single entry of the product set.
        Map<ProductSizeKey, PriceListItem> priceList = ProductsService.getPriceListItemsByDepartment(TerminalSessionImpl.getOpDate(), departmentEntity);

        Set<Product> products = priceList.keySet().stream()
                .map(ProductSizeKey::getProduct)
                .collect(Collectors.toSet());

        IikoNetNomenclatureExportEvent exportEvent = iikoNetDao.getIikoNetNomenclatureExportEvent();
        // The snapshot carries the same baseline revision that the export uses.
        int maxExportedRevision = exportEvent != null ? exportEvent.getLastExportedRevision() : -1;

        HashMap<Product, IikoNetPriceListSnapshotItem> items = Maps.newHashMap();

        Collection<DeliveryTerminal> terminals = RestoServiceLocator.get(DeliveryTerminalDao.class).getActiveDeliveryTerminals();
        // Terminals without a department id are left out here and are skipped again in the
        // per-terminal loop below.
        Map<DeliveryTerminal, DepartmentEntity> terminalDepartments = terminals.stream()
                .filter(t -> t.getDepartmentEntityId() != null)
                .collect(Collectors.toMap(t -> t,
                        t -> em.getStrict(Department.class, t.getDepartmentEntityId())));

        // The exporting department is always part of the set, so its prices are requested together
        // with the terminal departments.
        Set<DepartmentEntity> departments = terminalDepartments.values().stream().collect(Collectors.toSet());
        if (!departments.contains(departmentEntity)) {
            departments.add(departmentEntity);
        }

        // The result is keyed by product and size, then by department and price category, and each
        // entry holds a price together with a flag for inclusion in the menu.
        Map<ProductSizeKey, Map<DepartmentPriceCategoryKey, PricingService.PriceIncludedPair>> prices =
                PricingService.getPricesIncludedInMenu(products, departments, TerminalSessionImpl.getOpDate(), true);

        for (Product product : products) {
            // Pricing starts from the default available size; a product with no price entry for
            // that size gets no snapshot item.
            ProductSize productSize = ProductsHelper.getAvailableDefaultSize(product);

            Map<DepartmentPriceCategoryKey, PricingService.PriceIncludedPair> productPrices =
                    prices.get(ProductSizeKey.of(product, productSize));

            if (productPrices == null) continue;

            // If the default size is not in the menu of any department and category, the other
            // active sizes of the product's active scale are tried in turn, stopping at the first
            // one included somewhere; if none is included, the last size tried that has prices
            // supplies them.
            if (!productPrices.entrySet().stream().anyMatch(p -> p.getValue().isIncludedInMenu())) {
                Collection<ProductSize> activeProductSizes = ProductHelper.getActiveProductSizes(product).stream()
                        .filter(s -> Objects.equals(s.getProductScale(), product.getProductScaleActive())
                                && !Objects.equals(s, productSize))
                        .collect(Collectors.toList());


                for (ProductSize nextProductSize : activeProductSizes) {
                    Map<DepartmentPriceCategoryKey, PricingService.PriceIncludedPair> nextProductPrices =
                            prices.get(ProductSizeKey.of(product, nextProductSize));
                    if (nextProductPrices == null) continue;
                    productPrices = nextProductPrices;

                    if (productPrices.entrySet().stream().anyMatch(p -> p.getValue().isIncludedInMenu())) break;
                }
            }

            // The department price is the entry for the department with a null price category; a
            // null price becomes zero.
            PricingService.PriceIncludedPair currentPriceIncludedPair =
                    productPrices.get(new DepartmentPriceCategoryKey(departmentEntity, null));
            BigDecimal currentPrice = currentPriceIncludedPair.getPrice() == null ? BigDecimal.ZERO : currentPriceIncludedPair.getPrice();

            HashMap<DeliveryTerminal, BigDecimal> customTerminalPrices = new HashMap<>();
            List<DeliveryTerminal> prohibitedTerminalsList = new ArrayList<>();
            // For each terminal the price of its own department and client price category is used,
            // falling back to the null category. An included price that differs from the
            // department price is recorded as a custom price, for example 120 against 100; an
            // equal price records nothing; a missing or excluded entry marks the terminal as
            // prohibited.
            for (DeliveryTerminal terminal : terminals) {

                if (terminal.getDepartmentEntityId() == null) {
                    continue;
                }

                PricingService.PriceIncludedPair includedPrice =
                        productPrices.get(new DepartmentPriceCategoryKey(terminalDepartments.get(terminal),
                                terminal.getClientPriceCategory()));
                if (includedPrice == null) {
                    includedPrice = productPrices.get(new DepartmentPriceCategoryKey(terminalDepartments.get(terminal), null));
                }

                if (includedPrice != null && includedPrice.isIncludedInMenu()) {

                    if (!DecimalUtils.areEqual(includedPrice.getPrice(), currentPrice)) {
                        customTerminalPrices.put(terminal, includedPrice.getPrice());
                    }

                } else {
                    prohibitedTerminalsList.add(terminal);
                }

            }

            DeliveryTerminal[] prohibitedTerminals = prohibitedTerminalsList.toArray(new DeliveryTerminal[prohibitedTerminalsList.size()]);
            // This item is what isChanged is later asked about when getChangedProducts decides
            // whether an unchanged product must be sent again.
            IikoNetPriceListSnapshotItem snapshotItem = new IikoNetPriceListSnapshotItem(product, currentPrice,
                    customTerminalPrices,
                    prohibitedTerminals,
                    currentPriceIncludedPair.isIncludedInMenu());

            items.put(product, snapshotItem);
        }

        LOG.debug("Price list snapshot generation finished.");
        // Items are keyed by product, matching the lookup done in getChangedProducts.
        return new PriceListSnapshot(items, maxExportedRevision);
    }


}
