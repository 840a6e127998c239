/*
 * Compares requested menu price changes against the price lists in effect on a date, manages menu
 * templates, and turns a template into processed menu change documents. getMenuOrders loads the
 * price list items for one moment and sorts each requested field into added, changed or deleted
 * entries per department. Template operations reject a price table that repeats a product and size
 * pair before saving, restoring or using it. createMenuChangeDocuments loads database documents
 * active at the begin date and at the day after the end date outside the transaction. Inside one
 * transaction it then builds the new document, trims or empties overlapping older documents with
 * the same schedule, and saves them. It also creates additional documents that restore old prices
 * after the new document ends.
 */
package resto.chain.menu;

import static resto.DisplayableException.error;
import static resto.back.documents.AllMenuChangeDocumentsHelper.combineEmAndDbDocuments;
import static resto.back.documents.AllMenuChangeDocumentsHelper.loadAllDbIfRequired;
import static resto.back.documents.AllMenuChangeDocumentsHelper.loadAllEm;
import static resto.back.documents.DocumentStatus.PROCESSED;
import static resto.localization.generated.RestoServerErrors.MenuTemplate_error_duplicateProductSizeKey;
import static resto.localization.generated.RestoServerResources.MENUCHANGEDOCUMENT_CONSUMED_BY_NEW_DOCUMENT;
import static resto.localization.generated.RestoServerResources.MENUCHANGEDOCUMENT_GENERATED_FOR_OVERLAPPED_PRODUCTS;
import static resto.localization.generated.RestoServerResources.MENUCHANGEDOCUMENT_GENERATED_WITH_TEMPLATE_COMMENT;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.documents.DocumentService;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.pricing.ClientPriceCategory;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeKey;
import resto.back.store.ProductsService;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.localization.LocalizationUtil;
import resto.replication.dao.ReplicationDao;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Pair;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;
import resto.utils.time.PeriodScheduleInfo;

/**
 * Every operation is static and looks up its collaborators through RestoServiceLocator on each
 * call, so the class keeps no state of its own apart from the logger.
 */
@RemoteService(name = "menu")
public class MenuService {

    /**
     * Used only for debug traces while documents are rebuilt; every call is guarded by
     * isDebugEnabled so the format strings are built only when debugging is on.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();


    /**
     * Список позиций-"различий" в виде {@link MenuOrderItem} для фронтов, сгруппированных по типам позиций {@link
     * MenuOrder}
     */
    @Op
    @UsesDB
    public static Map<MenuOrder, Collection<MenuOrderItem>> getMenuOrders(
            @Arg("changed") @NotNull Collection<MenuChangeField> changed,
            @Arg("date") @NotNull Date date, @Arg("category") @Nullable ClientPriceCategory category) {
        // Runs before any database access, so a request that repeats a department, product and
        // size fails without loading price lists.
        validateChangedItems(changed);

        Multimap<MenuOrder, MenuOrderItem> result = ArrayListMultimap.create();

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);

        // In a chain edition every non-deleted department is compared; otherwise only the single
        // department returned by the replication DAO is.
        List<DepartmentEntity> departments = new ArrayList<>();
        if (EditionManager.INSTANCE.current().isChain()) {
            departments.addAll(em.getAllNotDeletedCopy(Department.class));
        } else {
            DepartmentEntity rmsDepartment = replicationDao.getRmsDepartment();
            departments.add(rmsDepartment);
        }

        // The same date is passed as both bounds, so each key should map to the price items in
        // effect at that one moment.
        Map<PriceListItemKey, List<PriceListItem>> priceListItems =
            ProductsService.getPriceListItems(date, date, departments, false);

        for (MenuChangeField field : changed) {

            // A missing entry means the product had no price list item in that department at the
            // date, and it is handled below as not previously included.
            List<PriceListItem> priceList = priceListItems.get(
                new PriceListItemKey(field.getDepartment(), field.getProduct(), field.getProductSize(), null));

            BigDecimal originalPrice = null;
            boolean wasIncluded;
            if (priceList != null) {
                // More than one item for a single moment is treated as inconsistent data, and the
                // whole call aborts rather than choosing one.
                if (priceList.size() != 1) {
                    throw RestoException.format("Size of price list for "
                        + "[date=%s, product=%s, department=%s] must be 1 but was %d",
                        DateUtils.DATETIME_FORMAT.format(date), field.getProduct(), field.getDepartment(), priceList.size());
                }

                PriceListItem originalListItem = priceList.get(0);
                // Without a category the base price is compared; with a category the price comes
                // from the per-category map and is null when that category has no price.
                if (category == null) {
                    originalPrice = originalListItem.getPrice();
                } else {
                    originalPrice = originalListItem.getPricesForCategories().get(category);
                }
                //  Считаем включенным только если действительно задана цена для конкретной категории.
                wasIncluded = originalListItem.isIncluded() && originalPrice != null;
            } else {
                wasIncluded = false;
            }

            // The new state counts as included only when it also carries a price, so an included
            // field with a null price falls into the removal branch.
            if (field.isIncluded() && field.getPrice() != null) {
                // Example: if the old item was absent and the field has price 120, an ADDED entry
                // with 120 is stored for that department. If the old price was 100, a CHANGED
                // entry with 120 is stored instead. If DecimalUtils.areEqual reports the two
                // prices equal, no entry is produced.
                if (!wasIncluded) {
                    //was absent -> added
                    MenuOrder menuOrderKey = new MenuOrder(MenuOrderType.ADDED, field.getDepartment());
                    result.put(menuOrderKey,
                        new MenuOrderItem(field.getProduct(), field.getProductSize(), field.getPrice()));
                } else if (!DecimalUtils.areEqual(field.getPrice(), originalPrice)) {
                    //was with another price -> changed
                    MenuOrder menuOrderKey = new MenuOrder(MenuOrderType.CHANGED, field.getDepartment());
                    result.put(menuOrderKey,
                            new MenuOrderItem(field.getProduct(), field.getProductSize(), field.getPrice()));
                }
            } else {
                if (wasIncluded) {
                    //was present -> deleted
                    MenuOrder menuOrderKey = new MenuOrder(MenuOrderType.DELETED, field.getDepartment());
                    // A deleted entry carries the original price, because the field's own price
                    // may be null here.
                    result.put(menuOrderKey,
                            new MenuOrderItem(field.getProduct(), field.getProductSize(), originalPrice));
                }
            }
        }

        // Groups the items under their MenuOrder keys; when nothing differs the returned map is
        // empty.
        return result.asMap();
    }

    //  Проверка на то, что меню(множество позиций -- подразделение, продукт, размер) не содержат дубликатов
    private static void validateChangedItems(Collection<MenuChangeField> changed) {
        // The key is built from department, product and size with null as the last argument,
        // like the key used for the price list lookup. Two fields with the same
        // department, product and size therefore fail with the offending key even if their prices
        // differ.
        Set<PriceListItemKey> includedItems = Sets.newHashSetWithExpectedSize(changed.size());
        for (MenuChangeField field : changed) {
            PriceListItemKey key = new PriceListItemKey(field.getDepartment(), field.getProduct(), field.getProductSize(), null);
            if (includedItems.contains(key)) {
                throw RestoException.format("Duplicate items found for %s", key);
            }
            includedItems.add(key);
        }
    }

    /**
     * Необходимо учитывать права пользователей на меню внесения заказов в сеть
     */
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    public static boolean isLimitMenuRightsByDepartments() {
        // Reads the setting that tells clients whether menu rights must be limited per department;
        // no database access is involved.
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        return restoProperties.isLimitMenuRightsByDepartments();
    }

    @Op
    @NotTransacted
    public static void saveOrUpdateMenuTemplate(@Arg("menuTemplate") @NotNull ByValue<MenuTemplate> menuTemplate) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        MenuTemplate menuTemplateToSave = menuTemplate.value();
        // Validation runs before any persistence, so a template with a repeated product and size
        // pair is never stored.
        validateMenuTemplate(menuTemplateToSave);
        // The stored template is read before the transaction only to decide whether this save is
        // an update or a creation. That decision chooses which user field is filled in on the
        // saved entity.
        MenuTemplate oldMenuTemplate = em.get(MenuTemplate.class, menuTemplateToSave.getId());
        em.runTransacted(() -> {
            MenuTemplate newMenuTemplate = EntityUtil.saveOrUpdateEntity(menuTemplate);
            if (oldMenuTemplate != null) {
                // The user is set on the entity returned by saveOrUpdateEntity inside the same
                // transaction, so it is stored together with the template.
                newMenuTemplate.setUserModified(TerminalSessionImpl.getUserSafe());
            } else {
                newMenuTemplate.setUserCreated(TerminalSessionImpl.getUserSafe());
            }
        });
    }

    @Op
    @NotTransacted
    public static @NotNull List<MenuTemplate> getMenuTemplates(@Arg("dateFrom") @NotNull Date dateFrom,
                                                               @Arg("dateTo") @NotNull Date dateTo) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Loads every template and filters in memory by creation time, with both bounds inclusive.
        // A template created exactly at dateFrom or at dateTo is therefore returned.
        List<MenuTemplate> filteredMenuTemplates = em.getAll(MenuTemplate.class)
                .stream()
                .filter(mt -> !mt.getCreated().before(dateFrom) && !mt.getCreated().after(dateTo))
                .collect(Collectors.toList());
        return filteredMenuTemplates;
    }

    @Op
    @NotTransacted
    public static @NotNull MenuTemplate getMenuTemplate(@Arg("templateId") @NotNull Guid templateId) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        MenuTemplate menuTemplate = em.get(MenuTemplate.class, templateId);
        if (menuTemplate == null) {
            throw RestoException.format("Cannot find MenuTemplate with id '%s'", templateId);
        }
        return menuTemplate;
    }

    @Op
    @NotTransacted
    public static void setMenuTemplateDeleted(@Arg("templateId") @NotNull Guid templateId,
                                              @Arg("deleted") boolean deleted) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        MenuTemplate menuTemplate = em.get(MenuTemplate.class, templateId);
        if (menuTemplate == null) {
            throw RestoException.format("Cannot find MenuTemplate with id '%s'", templateId);
        }
        // Only restoring a template requires validation, so a template with duplicates can still
        // be deleted but cannot be brought back.
        if (!deleted) {
            validateMenuTemplate(menuTemplate);
        }
        em.runTransacted(() -> menuTemplate.setDeleted(deleted));
    }

    private static void validateMenuTemplate(@NotNull MenuTemplate menuTemplate) {
        // Groups the price table by product and size. Example: two rows for the same product and
        // the same size form one group of two, and the error lists that key. The same product with
        // two different sizes forms two groups and passes.
        Map<ProductSizeKey, List<MenuTemplateItem>> menuTemplateItemsMap = menuTemplate.getPriceTable().stream()
                .collect(Collectors.groupingBy(menuTemplateItem ->
                        ProductSizeKey.of(menuTemplateItem.getProduct(), menuTemplateItem.getProductSize())));
        Collection<ProductSizeKey> duplicates = new HashSet<>();
        menuTemplateItemsMap.forEach((productSizeKey, menuTemplateItems) -> {
            if (menuTemplateItems.size() > 1) {
                duplicates.add(productSizeKey);
            }
        });
        if (!duplicates.isEmpty()) {
            throw error(MenuTemplate_error_duplicateProductSizeKey, duplicates);
        }
    }

    @Op
    @NotTransacted
    public static void createMenuChangeDocuments(@Arg("templateId") @NotNull Guid templateId,
                                                 @Arg("departmentIds") @Nullable Collection<Guid> departmentIds,
                                                 @Arg("beginDate") @NotNull Date beginDate,
                                                 @Arg("endDate") @Nullable Date endDate,
                                                 @Arg("deletePreviousMenu") boolean deletePreviousMenu) {
        // Database documents are loaded before the transaction starts, once for the begin date and
        // once for the first moment after the new document ends. Both sets are passed into the
        // transacted part.
        List<TreeMenuChangeDocument> documentsFromDbAtStartDate = loadAllDbIfRequired(beginDate, PROCESSED);
        // A null end date means an open-ended document and uses MAX_DATE. Otherwise an end date of
        // the 10th at 15:00 becomes the start of the 11th, which is both the exclusive end of the
        // new document and the start of any additional document.
        Date dayAfterEndDate = endDate == null ? DateUtils.MAX_DATE : DateUtils.toStartOfTheNextDay(endDate);
        List<TreeMenuChangeDocument> documentsFromDbAtDayAfterEndDate = loadAllDbIfRequired(dayAfterEndDate, PROCESSED);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(() -> createMenuChangeDocumentsTransacted(templateId, departmentIds, beginDate, dayAfterEndDate,
                documentsFromDbAtStartDate, documentsFromDbAtDayAfterEndDate, deletePreviousMenu));
    }

    /**
     * additionalBeginDate is the exclusive end of the new document. The two document lists must be
     * the database documents active at beginDate and at additionalBeginDate respectively; they are
     * merged here with what the entity manager already holds.
     */
    @Transactional
    public static void createMenuChangeDocumentsTransacted(@NotNull Guid templateId,
                                                           @Nullable Collection<Guid> departmentIds,
                                                           @NotNull Date beginDate,
                                                           @NotNull Date additionalBeginDate,
                                                           @NotNull List<TreeMenuChangeDocument> beginDateDbDocuments,
                                                           @NotNull List<TreeMenuChangeDocument> endDateDbDocuments,
                                                           boolean deletePreviousMenu) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Every non-deleted price category is needed so that each new item gets an explicit
        // include flag for every category, not just for the priced ones.
        Collection<ClientPriceCategory> priceCategories = em.getAllNotDeletedCopy(ClientPriceCategory.class);

        MenuTemplate menuTemplate = em.get(MenuTemplate.class, templateId);
        if (menuTemplate == null) {
            throw RestoException.format("Menu template with id '%s' not found", templateId);
        }
        validateMenuTemplate(menuTemplate);

        List<DepartmentEntity> allDepartments = em.getAllNotDeletedCopy(DepartmentEntity.class);
        // A null id collection selects all non-deleted departments. Ids that match no non-deleted
        // department are ignored, and an empty selection returns without creating or changing any
        // document.
        Set<DepartmentEntity> selectedDepartments = (departmentIds == null)
                ? new HashSet<>(allDepartments)
                : allDepartments.stream().filter(departmentEntity -> departmentIds.contains(departmentEntity.getId()))
                        .collect(Collectors.toSet());
        if (selectedDepartments.isEmpty()) {
            return;
        }

        // Создаем документ
        TreeMenuChangeDocument menuChangeDocument = new TreeMenuChangeDocument("", beginDate);
        DocumentNumberManager numberManager = RestoServiceLocator.get(DocumentNumberManager.class);
        String documentNumber = numberManager.generateNew(menuChangeDocument);
        menuChangeDocument.setDocumentNumber(documentNumber);
        menuChangeDocument.setComment(LocalizationUtil
                .getMessage(MENUCHANGEDOCUMENT_GENERATED_WITH_TEMPLATE_COMMENT, menuTemplate.getName()));
        // A template with a period schedule gives the document a copy of that schedule and always
        // turns off deletePreviousMenu for it, whatever the caller passed. The schedule must be
        // set before the lookups below, which compare schedules.
        if (menuTemplate.getPeriodSchedule() != null) {
            menuChangeDocument.setSchedule(new PeriodScheduleInfo(menuTemplate.getPeriodSchedule()));
            menuChangeDocument.setDeletePreviousMenu(false);
        } else {
            menuChangeDocument.setDeletePreviousMenu(deletePreviousMenu);
        }

        // Additional documents are keyed by the old document's end date and schedule, so
        // overlapping old documents that share both feed a single additional document.
        Map<Pair<Date, PeriodScheduleInfo>, TreeMenuChangeDocument> additionalDocuments = new HashMap<>();
        // The end date is set here because the overlap loop compares it with each old document's
        // end date to decide whether an additional document is needed.
        menuChangeDocument.setDateTo(additionalBeginDate);
        Set<TreeMenuChangeDocument> correctedDocuments = new HashSet<>();
        // Only items of documents that pass the schedule and department filter in
        // getExistingDocumentsItems are collected, first at the begin date and then at the day
        // after the end.
        List<TreeMenuChangeDocument> beginDateEmDocuments = loadAllEm(beginDate, PROCESSED);
        Collection<TreeMenuChangeDocumentItem> beginDateDocumentsItems =
                getExistingDocumentsItems(beginDateEmDocuments, beginDateDbDocuments, menuChangeDocument,
                        deletePreviousMenu, selectedDepartments);
        List<TreeMenuChangeDocument> endDateEmDocuments = loadAllEm(additionalBeginDate, PROCESSED);
        Collection<TreeMenuChangeDocumentItem> endDateDocumentsItems =
                getExistingDocumentsItems(endDateEmDocuments, endDateDbDocuments, menuChangeDocument,
                        deletePreviousMenu, selectedDepartments);
        // Two views of the template are kept. Product and size pairs decide which old items must
        // be carried into the new document, while products alone decide which old items overlap at
        // all.
        Set<ProductSizeKey> menuTemplateProductSizeKeys = menuTemplate.getPriceTable().stream()
                .map(menuTemplateItem -> ProductSizeKey.of(menuTemplateItem.getProduct(), menuTemplateItem.getProductSize()))
                .collect(Collectors.toSet());
        Set<Product> menuTemplateProducts = menuTemplate.getPriceTable().stream()
                .map(MenuTemplateItem::getProduct)
                .collect(Collectors.toSet());
        // A mutable counter is needed inside the lambdas. Template rows are numbered from 0 in
        // price table order, and items carried over from old documents continue the same sequence.
        AtomicInteger newItemNum = new AtomicInteger(0);
        menuTemplate.getPriceTable().forEach(menuTemplateItem -> {
            menuChangeDocument.addItem(createMenuChangeDocumentItem(menuChangeDocument, menuTemplateItem,
                    selectedDepartments, priceCategories, newItemNum.getAndIncrement()));
        });

        /*
         * Строим "границы" нового документа, попутно при наличии пересечений сокращаем старые документы и составляем
         * список дополнительных документов
         */
        beginDateDocumentsItems
                .stream()
                .filter(docItem -> menuTemplateProducts.contains(docItem.getProduct()))
                .forEach(docItem -> {
            TreeMenuChangeDocument document = docItem.getDocument();
            // The copy is taken before the departments of docItem are trimmed below, so
            // carried-over and additional items can still see the original department set.
            TreeMenuChangeDocumentItem docItemCopy = EntityUtil.deepClone(docItem);
            // An old item priced for exactly the selected departments is fully replaced and is
            // removed from its document.
            if (selectedDepartments.equals(docItem.getDepartments())) {
                // Позиция полностью перекрывается новым документом - удаляем её из старого
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("%s removed from %s, overridden in new document %s",
                            docItem, document, menuChangeDocument));
                }
                document.removeItem(docItem);
            } else if (deletePreviousMenu) {
                // Удаляем позицию из старого документа, она переносится в новый
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("%s moved from %s to new document %s", docItem, document,
                            menuChangeDocument));
                }
                document.removeItem(docItem);
            } else {
                // Если подразделения позиции не пересекаются с выбранными, то ничего не делаем
                if (!CollectionsUtil.containsAny(selectedDepartments, docItem.getDepartments())) {
                    // Returning from the lambda skips only this item. Its document is not marked
                    // as corrected and nothing is copied from it.
                    return;
                }
                // Убираем из старой позиции выбранные подразделения, цены для них переносятся в новый документ
                Set<DepartmentEntity> movedDepartments = new HashSet<>(docItem.getDepartments());
                movedDepartments.retainAll(selectedDepartments);
                docItem.getDepartments().removeAll(movedDepartments);

                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Prices for departments %s of %s moved from %s to new document %s",
                            movedDepartments, docItem, document, menuChangeDocument));
                }
                // An item left with no departments after trimming carries no prices anymore and is
                // removed from the document.
                if (docItem.getDepartments().isEmpty()) {
                    document.removeItem(docItem);
                }
            }
            // The document is recorded so that it is saved, or deleted when empty, after all items
            // have been processed.
            correctedDocuments.add(document);
            ProductSizeKey productSizeKey = ProductSizeKey.of(docItem.getProduct(), docItem.getProductSize());
            // Old items for a size that the template does not price are carried into the new
            // document. They were removed or trimmed above, so without this step the new document
            // would drop those prices.
            if (!menuTemplateProductSizeKeys.contains(productSizeKey)) {
                TreeMenuChangeDocumentItem item = copyMenuChangeDocumentItem(menuChangeDocument, docItemCopy,
                        newItemNum.getAndIncrement(), deletePreviousMenu, selectedDepartments);
                menuChangeDocument.addItem(item);
            }

            // Проверяем, есть ли продукт в документах, действующих после окончания нового документа
            boolean nextDocumentExists = endDateDocumentsItems.stream()
                    .anyMatch(item -> item.getProduct().equals(docItem.getProduct()));
            // An additional document is needed only when the old document lasted beyond the new
            // one's end and nothing later covers the product. It restores the old prices from the
            // copy for the time between additionalBeginDate and the old end date.
            if (menuChangeDocument.getDateTo().before(document.getDateTo()) && !nextDocumentExists) {
                // Если продукта нет - включаем новый меню док в список еще не созданных

                Date additionalEndDate = document.getDateTo();
                PeriodScheduleInfo periodScheduleInfo = document.getSchedule();
                Pair<Date, PeriodScheduleInfo> dateScheduleKey = Pair.create(additionalEndDate, periodScheduleInfo);
                TreeMenuChangeDocument additionalDocument = additionalDocuments.get(dateScheduleKey);
                if (additionalDocument == null) {
                    // Если для даты и графика документа ещё нет, то создаем его
                    additionalDocument = new TreeMenuChangeDocument("", additionalBeginDate);
                    additionalDocument.setDateTo(additionalEndDate);
                    // Для перодического графика надо скопировать и его
                    additionalDocument.setSchedule(periodScheduleInfo);
                    additionalDocuments.put(dateScheduleKey, additionalDocument);
                }

                // Numbers in an additional document are one above its current maximum, starting at
                // 1 when it is empty, because items from several old documents may accumulate in
                // it.
                int num = additionalDocument.getItems().stream().mapToInt(TreeMenuChangeDocumentItem::getNum).max()
                        .orElse(0) + 1;
                additionalDocument.addItem(copyMenuChangeDocumentItem(additionalDocument, docItemCopy,
                        num, deletePreviousMenu, selectedDepartments));
            }
        });

        // Corrected documents are written only after every overlap is resolved. A document left
        // with no items gets a comment naming the new document and template and is then deleted;
        // any other is saved with its trimmed items.
        correctedDocuments.forEach(document -> {
            if (document.getItems().isEmpty()) {
                String comment = LocalizationUtil.getMessage(MENUCHANGEDOCUMENT_CONSUMED_BY_NEW_DOCUMENT,
                        menuChangeDocument.getDocumentNumber(), menuTemplate.getName());
                document.setComment(comment);
                DocumentService.deleteIncomingDocument(document.getId(), document.getType());
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("%s consumed by new document %s", document, menuChangeDocument));
                }
            } else {
                DocumentService.saveOrUpdateDocument(document, null);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("%s changed by new document %s", document, menuChangeDocument));
                }
            }
        });

        // The new document is saved as processed after the old documents have been shortened,
        // within the same transaction.
        DocumentService.saveDocumentWithStatus(menuChangeDocument, PROCESSED);

        // Additional documents receive numbers only here, when they are saved. Their comment
        // references the new document's number, and they never delete the previous menu.
        additionalDocuments.values().forEach(additionalDocument -> {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Creating additional document for overlapping products: %s", additionalDocument));
            }
            String additionalDocumentNumber = numberManager.generateNew(additionalDocument);
            additionalDocument.setDocumentNumber(additionalDocumentNumber);
            additionalDocument.setDeletePreviousMenu(false);
            additionalDocument.setComment(LocalizationUtil.getMessage(
                    MENUCHANGEDOCUMENT_GENERATED_FOR_OVERLAPPED_PRODUCTS,
                    menuChangeDocument.getDocumentNumber(), menuTemplate.getName()));
            DocumentService.saveDocumentWithStatus(additionalDocument, PROCESSED);
        });
    }

    private static Collection<TreeMenuChangeDocumentItem> getExistingDocumentsItems(
            @NotNull Collection<TreeMenuChangeDocument> emDocuments,
            @NotNull Collection<TreeMenuChangeDocument> dbDocuments,
            @NotNull TreeMenuChangeDocument newDocument,
            boolean deletePreviousMenu,
            @NotNull Set<DepartmentEntity> selectedDepartments) {
        // Items are collected from every matching document into one flat list, and their
        // getDocument is used by the caller to reach the owning document.
        Collection<TreeMenuChangeDocumentItem> documentsItems = new ArrayList<>();
        Collection<TreeMenuChangeDocument> existingDocuments =
                combineEmAndDbDocuments(emDocuments, dbDocuments, true);
        existingDocuments
                .stream()
                .filter(oldDocument -> !oldDocument.getId().equals(newDocument.getId())
                        && Objects.equals(oldDocument.getSchedule(), newDocument.getSchedule())
                        && (deletePreviousMenu ||
                        CollectionUtils.containsAny(oldDocument.getDepartments(), selectedDepartments)))
                .map(EntityUtil::deepClone)
                .map(TreeMenuChangeDocument::getModifiableItems)
                .forEach(documentsItems::addAll);
        return documentsItems;
    }

    /**
     * Template rows become items priced for the whole selected department set. A null base price
     * means the item is not included for the base category.
     */
    private static TreeMenuChangeDocumentItem createMenuChangeDocumentItem(@NotNull TreeMenuChangeDocument document,
                                                                           @NotNull MenuTemplateItem menuTemplateItem,
                                                                           @NotNull Set<DepartmentEntity> departments,
                                                                           @NotNull Collection<ClientPriceCategory> priceCategories,
                                                                           int num) {
        Product product = menuTemplateItem.getProduct();
        ProductSize productSize = menuTemplateItem.getProductSize();
        BigDecimal priceForBaseCategory = menuTemplateItem.getPriceForBaseCategory();
        boolean includedForBaseCategory = priceForBaseCategory != null;
        Map<ClientPriceCategory, BigDecimal> pricesForCategories = new HashMap<>();
        Map<ClientPriceCategory, Boolean> includeForCategories = new HashMap<>();
        // Example: with categories X and Y and a template price only for X, prices become {X:
        // price} and include flags become {X: true, Y: false}. Every loaded category gets a flag,
        // but only priced ones get a price.
        priceCategories.forEach(priceCategory -> {
            BigDecimal price = menuTemplateItem.getPricesForCategories().get(priceCategory);
            if (price != null) {
                pricesForCategories.put(priceCategory, price);
            }
            includeForCategories.put(priceCategory, price != null);
        });

        TreeMenuChangeDocumentItem menuChangeDocumentItem = new TreeMenuChangeDocumentItem(document, num, departments,
                product, productSize);
        menuChangeDocumentItem.setIncluding(includedForBaseCategory);
        menuChangeDocumentItem.setNewPrice(priceForBaseCategory);
        menuChangeDocumentItem.setPricesForCategories(pricesForCategories);
        menuChangeDocumentItem.setIncludeForCategories(includeForCategories);
        return menuChangeDocumentItem;
    }

    /**
     * Copies price, inclusion, tax category and per-category maps from an old item into another
     * document under a new number. The document and the number must come from the caller.
     */
    private static TreeMenuChangeDocumentItem copyMenuChangeDocumentItem(@NotNull TreeMenuChangeDocument document,
                                                                         @NotNull TreeMenuChangeDocumentItem copyFromDocumentItem,
                                                                         int num, boolean deletePreviousMenu,
                                                                         Set<DepartmentEntity> selectedDepartments) {
        // The source here is the copy taken before trimming, so it still holds the old item's full
        // department set.
        Set<DepartmentEntity> interceptedDepartments = new HashSet<>(selectedDepartments);
        interceptedDepartments.retainAll(copyFromDocumentItem.getDepartments());

        // With deletePreviousMenu the copy keeps all of the old item's departments, because the
        // old item was removed entirely. Otherwise it keeps only the departments shared with the
        // selection, for example {B} for an item on {A, B, C} and a selection of {B, D}.
        Set<DepartmentEntity> affectedDepartments = deletePreviousMenu
                ? copyFromDocumentItem.getDepartments()
                : interceptedDepartments;

        TreeMenuChangeDocumentItem menuChangeDocumentItem = new TreeMenuChangeDocumentItem(
                document,
                num,
                affectedDepartments,
                copyFromDocumentItem.getProduct(),
                copyFromDocumentItem.getProductSize());
        menuChangeDocumentItem.setIncluding(copyFromDocumentItem.isIncluding());
        menuChangeDocumentItem.setNewPrice(copyFromDocumentItem.getNewPrice());
        menuChangeDocumentItem.setTaxCategory(copyFromDocumentItem.getTaxCategory());
        menuChangeDocumentItem.setPricesForCategories(copyFromDocumentItem.getPricesForCategories());
        menuChangeDocumentItem.setIncludeForCategories(copyFromDocumentItem.getIncludeForCategories());
        return menuChangeDocumentItem;
    }
}
