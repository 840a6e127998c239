/*
 * Loads menu change documents from two sources, the in-memory entity manager and the database, and
 * turns database rows into list records. The entity-manager methods assert that they run inside an
 * executor context or a read-only context, while the database methods assert the opposite, so a
 * caller reads the two sources in separate phases. combineEmAndDbDocuments then merges the two,
 * letting entity-manager copies win by id. shouldCheckInDb decides whether a database read is
 * needed at all. The list-record query decodes the status integers and the XML-serialized
 * departments, schedule and entity references through the entity manager.
 */
package resto.back.documents;

import static resto.core.RestoServiceLocator.get;

import java.sql.Connection;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.RestoProperties;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.MenuChangeDocumentListRecord;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.config.Conception;
import resto.core.RestoExecutor;
import resto.db.AbstractMemoryEntityManager;
import resto.db.DBUtil;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.QueryBuilder;
import resto.db.Transactional;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.db.upgrade.XMLValue;
import resto.front.User;
import resto.rpc.NotTransacted;
import resto.utils.DateUtils;

/**
 * Хелпер для работы с документами изменения меню в EM и БД
 */
public class AllMenuChangeDocumentsHelper {

    /**
     * Возвращает все документы изменения меню, существующие в EntityManager
     *
     * @param date   дата, указанная в документах
     * @param status статус документа
     * @return список документов
     */
    @Transactional
    @NotNull
    public static List<TreeMenuChangeDocument> loadAllEm(@NotNull Date date, @NotNull DocumentStatus status) {
        get(RestoExecutor.class).assertInsideContextOrReadonlyContext();
        // Scans every TreeMenuChangeDocument held in memory and keeps those whose dateFrom equals
        // the given date exactly (Date.equals compares milliseconds) and whose status is the same
        // enum constant.
        List<TreeMenuChangeDocument> documents = get(EntityManager.class).getAll(TreeMenuChangeDocument.class)
                .stream()
                .filter(document -> document.getDateFrom().equals(date))
                .filter(document -> document.getStatus() == status)
                .collect(Collectors.toList());
        return documents;
    }

    /**
     * Может принимать решение о загрузке документов из БД в зависимости от настроек и даты документов
     * При необходимости загружает все документы изменения меню с {@param date} и {@param status} из базы данных
     */
    @NotNull
    public static List<TreeMenuChangeDocument> loadAllDbIfRequired(@NotNull Date date, @NotNull DocumentStatus status) {
        // When the database is not needed, a new mutable empty list is returned rather than null,
        // so the result can be passed straight into combineEmAndDbDocuments.
        return shouldCheckInDb(date)
                ? loadAllDb(date, status)
                : new ArrayList<>();
    }

    /**
     * @see AllMenuChangeDocumentsHelper#loadAllDbIfRequired(Date, DocumentStatus)
     */
    @NotTransacted
    @NotNull
    private static List<TreeMenuChangeDocument> loadAllDb(@NotNull Date date, @NotNull DocumentStatus status) {
        get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();

        // The criteria run inside a read-only Hibernate session and match DATE_INCOMING and STATUS
        // by exact equality; the raw criteria.list() result is returned as a typed list without
        // checking element types.
        List<TreeMenuChangeDocument> documents = HibernateSession.execReadonly(() -> {
            Criteria criteria = HibernateSession.get().createCriteria(TreeMenuChangeDocument.class);
            criteria.add(AbstractDocument.DATE_INCOMING.isEqualTo(date));
            criteria.add(AbstractDocument.STATUS.isEqualTo(status));
            return criteria.list();
        });
        return documents;
    }

    /**
     * Проверяет, что дата раньше минимальной даты загрузки документов,
     * определяемой настройкой смещения в днях и началом периода.
     */
    private static boolean shouldCheckInDb(@NotNull Date date) {
        RestoProperties properties = get(RestoProperties.class);
        int menuChangeDocumentLoadDaysOffset = properties.getMenuChangeDocumentLoadDaysOffset();
        // A negative offset setting turns database lookups off for every date.
        if (menuChangeDocumentLoadDaysOffset < 0) {
            return false;
        }
        // The lower bound is today minus the offset in days; for example, an offset of 30 gives
        // the day 30 days ago.
        Date minDateToLoad = DateUtils.toDate(LocalDate.now().minusDays(menuChangeDocumentLoadDaysOffset));
        EntityManager entityManager = get(EntityManager.class);
        Date periodStartDate = entityManager.getPeriodStartDate();
        // If the accounting period started later than that day, the period start becomes the bound
        // instead.
        minDateToLoad = DateUtils.max(minDateToLoad, periodStartDate);
        // Only dates strictly before the bound trigger a database read; a date equal to the bound
        // returns false.
        return DateUtils.isBefore(date, minDateToLoad);
    }

    /**
     * Возвращает все документы изменения меню, существующие в EntityManager, начиная с {@param dateFrom}
     */
    @Transactional
    @NotNull
    public static List<TreeMenuChangeDocument> loadAllFromDateEm(@NotNull Date dateFrom) {
        get(RestoExecutor.class).assertInsideContextOrReadonlyContext();
        // The lower bound is inclusive, there is no upper bound, and status is not checked, so
        // deleted and processed documents are included.
        List<TreeMenuChangeDocument> documents = get(EntityManager.class).getAll(TreeMenuChangeDocument.class)
                .stream()
                .filter(document -> DateUtils.isAfterOrEqual(document.getDateFrom(), dateFrom))
                .collect(Collectors.toList());
        return documents;
    }

    /**
     * Объединяет две коллекции документов, оставляя в приоритете документы из {@param fromEm}
     *
     * ВАЖНО: при {@param putDocumentsFromDbIntoEm} после выполнения этого метода документы из {@param fromDb}
     * окажутся в {@link AbstractMemoryEntityManager}, поэтому надо стараться ничего не менять в объединённых
     * коллекциях, чтобы избежать рассинхронов
     */
    @NotNull
    public static List<TreeMenuChangeDocument> combineEmAndDbDocuments(
            @NotNull Collection<TreeMenuChangeDocument> fromEm,
            @NotNull Collection<TreeMenuChangeDocument> fromDb,
            boolean putDocumentsFromDbIntoEm
    ) {
        final AbstractMemoryEntityManager em = (AbstractMemoryEntityManager) get(EntityManager.class);
        // The result starts with every entity-manager document in its original order, and database
        // documents are only appended after them.
        List<TreeMenuChangeDocument> result = new ArrayList<>(fromEm);
        // Ids are collected into a set so that each database document is checked against the
        // entity-manager ids in constant time.
        Set<Guid> documentIdsFromEm = fromEm.stream()
                .map(Entity::getId)
                .collect(Collectors.toSet());

        // Only database documents whose id is absent from fromEm are kept; duplicates inside
        // fromDb itself are not removed, so two database rows with the same id would both be
        // added.
        fromDb.stream()
                .filter(document -> !documentIdsFromEm.contains(document.getId()))
                .forEach(document -> {
                    if (putDocumentsFromDbIntoEm) {
                        // Only documents missing from the entity manager by id are cached, so
                        // existing in-memory copies are never replaced.
                        em.putCachedEntity(document);
                    }
                    result.add(document);
                });

        return result;
    }

    /**
     * Поиск документов по номеру в EntityManager, если номер пустой — вернет пустой список
     */
    @Transactional
    @NotNull
    public static List<TreeMenuChangeDocument> loadByNumberEm(@NotNull String number) {
        get(RestoExecutor.class).assertInsideContextOrReadonlyContext();
        // StringUtils.hasText rejects null, empty and whitespace-only numbers before any lookup is
        // made.
        if (!StringUtils.hasText(number)) {
            return new ArrayList<>();
        }

        // DocumentsDao is asked for MENU_CHANGE documents with this number, and each result is
        // cast to TreeMenuChangeDocument.
        List<TreeMenuChangeDocument> mcDocuments = get(DocumentsDao.class).getDocumentByNumber(DocumentType.MENU_CHANGE, number)
                .stream()
                .map(document -> (TreeMenuChangeDocument) document)
                .collect(Collectors.toList());
        return mcDocuments;
    }

    /**
     * Поиск документов по номеру в БД, если номер пустой — вернет пустой список
     */
    @NotTransacted
    @NotNull
    public static List<TreeMenuChangeDocument> loadByNumberDb(@NotNull String number) {
        get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
        if (!StringUtils.hasText(number)) {
            return new ArrayList<>();
        }

        // The number is matched exactly with no status filter, so deleted documents with the same
        // number are also returned.
        List<TreeMenuChangeDocument> documents = HibernateSession.execReadonly(() -> {
            TypedCriteria<TreeMenuChangeDocument> criteria = TypedCriteria
                    .forClass(TreeMenuChangeDocument.class)
                    .add(AbstractDocument.DOCUMENT_NUMBER.isEqualTo(number));
            return criteria.list();
        });
        return documents;
    }

    /**
     * Получить первый элемент из списка или {@code null}, если список пустой и {@link DisplayableException},
     * если в списке больше одного элемента
     */
    @Nullable
    public static TreeMenuChangeDocument firstOrNull(@NotNull List<TreeMenuChangeDocument> list,
                                                              @NotNull String number) {
        final TreeMenuChangeDocument document;

        // The number is used only in the error message; for example, a list of two documents
        // throws "Found 2 menu change documents with number " followed by the number.
        switch (list.size()) {
            case 0:
                document = null;
                break;
            case 1:
                document = list.get(0);
                break;
            default:
                throw new DisplayableException("Found " + list.size() + " menu change documents with number " + number);
        }
        return document;
    }

    /**
     * Возвращает список записей {@link MenuChangeDocumentListRecord}, подходящих под параметры.
     */
    @NotNull
    public static List<AbstractDocumentListRecord> getMenuChangeDocumentRecordsByParams(
            @NotNull Date dateFrom, @NotNull Date dateTo, @Nullable Set<DepartmentEntity> departments,
            @NotNull Set<DocumentStatus> statuses, boolean withAlcoholClassOnly
    ) {
        get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();

        //Сейчас AlcoholClass не поддерживается, фильтр пропускает 0 документов
        if (withAlcoholClassOnly) {
            // The returned list is immutable, so callers cannot add to it on this path, unlike the
            // ArrayList returned otherwise.
            return Collections.emptyList();
        }

        List<AbstractDocumentListRecord> documentListRecords = new ArrayList<>();

        // The query uses the current Hibernate session's JDBC connection and selects the half-open
        // range dateFrom <= dateIncoming < dateTo. Status and department filters are applied in
        // Java for each row, not in SQL.
        Connection con = HibernateSession.getJDBCConnection();
        new QueryBuilder("SELECT id                                           \n" +
                "     , dateIncoming                                 \n" +
                "     , documentNumber                               \n" +
                "     , status                                       \n" +
                "     , dateCreated                                  \n" +
                "     , userCreated                                  \n" +
                "     , dateModified                                 \n" +
                "     , userModified                                 \n" +
                "     , conception                                   \n" +
                "     , comment                                      \n" +
                "     , documentSummary                              \n" +
                "     , dateTo                                       \n" +
                "     , departments                                  \n" +
                "     , includedDepartments                          \n" +
                "     , schedule                                     \n" +
                "  FROM TreeMenuChangeDocument                       \n" +
                " WHERE dateIncoming >= ? AND dateIncoming < ?       \n" +
                ";                                                   \n",
                dateFrom, dateTo)
                .executeQuery(con, rs -> {
                    while (rs.next()) {
                        int iStatus = rs.getInt("status");
                        // Stored status 0 maps to NEW, 1 maps to PROCESSED, and any other integer
                        // is treated as DELETED.
                        DocumentStatus status = iStatus == 0
                                ? DocumentStatus.NEW
                                : iStatus == 1
                                ? DocumentStatus.PROCESSED
                                : DocumentStatus.DELETED;

                        //Если статус не подходит
                        if (!statuses.contains(status)) continue;

                        // A null departments argument means no department filter. Spring's
                        // containsAny returns false when either set is empty, so a non-null empty
                        // filter skips every row, and a document with no resolvable departments is
                        // skipped whenever a filter is given.
                        Set<DepartmentEntity> documentDepartments = deserializeDepartments(rs.getString("departments"));

                        //Ни один департамент документа не входит в список департаментов из запроса
                        if (departments != null && !CollectionUtils.containsAny(documentDepartments, departments))
                            continue;

                        Set<DepartmentEntity> includedDepartments = deserializeDepartments(rs.getString("includedDepartments"));

                        // DateUtils.MAX_DATE marks an open-ended document and becomes null in the
                        // record.
                        Date docDateTo = rs.getTimestamp("dateTo");
                        // Any other stored end date is shown one day earlier; for example, a
                        // stored end on the 11th is displayed as the 10th.
                        if (DateUtils.MAX_DATE.equals(docDateTo)) docDateTo = null;
                        //Вычитаем один день из хранимой даты окончания
                        else docDateTo = DateUtils.toDate(DateUtils.toLocalDate(docDateTo).minusDays(1));

                        // Only the schedule's name is copied into the record, not the whole
                        // schedule.
                        String scheduleName = deserializeScheduleName(rs.getString("schedule"));

                        MenuChangeDocumentListRecord listRecord = new MenuChangeDocumentListRecord(includedDepartments, docDateTo, scheduleName);

                        listRecord.setDocumentSummary(rs.getString("documentSummary"));
                        // The id column is read through DBUtil.getGuid with the connection rather
                        // than as a plain string.
                        listRecord.setDocumentID(DBUtil.getGuid(rs, "id", con));
                        listRecord.setDateModified(rs.getTimestamp("dateModified"));
                        // Creating and modifying users are resolved from their stored UUID strings
                        // through the entity manager; an empty column gives null.
                        listRecord.setUserModified(deserializePersistedEntityById(rs.getString("userModified"), User.class));
                        listRecord.setDateCreated(rs.getTimestamp("dateCreated"));
                        listRecord.setUserCreated(deserializePersistedEntityById(rs.getString("userCreated"), User.class));
                        // The deleted and processed flags are both derived from the same decoded
                        // status, so at most one of them is true.
                        listRecord.setDeleted(status == DocumentStatus.DELETED);
                        listRecord.setNumber(rs.getString("documentNumber"));
                        listRecord.setProcessed(status == DocumentStatus.PROCESSED);
                        listRecord.setType(DocumentType.MENU_CHANGE);
                        listRecord.setConception(deserializePersistedEntityById(rs.getString("conception"), Conception.class));
                        listRecord.setDate(rs.getTimestamp("dateIncoming"));
                        listRecord.setComment(rs.getString("comment"));

                        documentListRecords.add(listRecord);
                    }
                });
        return documentListRecords;
    }

    @NotNull
    private static Set<DepartmentEntity> deserializeDepartments(@Nullable String xml) {
        // Departments are stored as an XML collection of GUIDs. Each GUID is looked up in the
        // entity manager, and ids that resolve to null are dropped, so the set can be smaller than
        // the stored list.
        EntityManager em = get(EntityManager.class);
        final Set<DepartmentEntity> set;

        if (StringUtils.isEmpty(xml)) {
            // Null or empty XML yields an immutable empty set, which containsAny treats as
            // matching no filter.
            set = Collections.emptySet();
        } else {
            set = XMLValue.fromOuterXml(xml)
                    .getCollectionValue()
                    .stream()
                    .map(XMLValue::getGuidValue)
                    .map(guid -> em.get(DepartmentEntity.class, guid))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
        }

        return set;
    }

    @Nullable
    private static String deserializeScheduleName(@Nullable String xml) {
        if (StringUtils.isEmpty(xml)) {
            return null;
        } else {
            // Only the "name" child of the schedule XML is read, as a string.
            return XMLValue.fromOuterXml(xml).getChild("name").getStringValue();
        }
    }

    @Nullable
    private static <T extends PersistedEntity> T deserializePersistedEntityById(
            @Nullable String uuidStr, @NotNull Class<T> cls
    ) {
        EntityManager em = get(EntityManager.class);
        T entity;

        // Null or empty strings return null without touching the entity manager; otherwise the
        // string is parsed with Guid.parseUUID and looked up by class.
        if (StringUtils.isEmpty(uuidStr)) {
            entity = null;
        } else {
            entity = em.get(cls, Guid.parseUUID(uuidStr));
        }

        return entity;
    }
}
