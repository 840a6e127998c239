/*
 * Base class for database upgrade scripts. A subclass supplies runUpgradeScript, and the runner
 * must call setContext first, because every helper reaches the JDBC connection and the XMLEntity
 * DAO through getContext, which throws while no context is set. The helpers run logged SQL updates
 * and read the ServerInstance singleton, the current node and the parent chain of departments to
 * tell a chain from a replicating restaurant. They also find well-known entities, register classes
 * in ForcedReplicationClass and queue scheduled tasks. As a CommittingBatchPropertyProvider, the
 * class decides per table whether batches are committed separately, based on AcceleratedUpgrade
 * annotations on the concrete subclass.
 */
package resto.db.upgrade;

import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.QueryBuilder;
import resto.db.splitters.CommittingBatchPropertyProvider;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.properties.RestoUpgradeProperties;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.Functions;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * The context field is mutable and has no synchronization, so one instance should serve one
 * upgrade run at a time.
 */
@NotThreadSafe
@SuppressWarnings("UnusedDeclaration")
public abstract class UpgradeScript implements CommittingBatchPropertyProvider {

    /**
     * Logger for this base class, used by executeUpdate; log() instead returns a logger named
     * after the concrete subclass.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * The script id is also written as the reason text in ForcedReplicationClass and used as the
     * key for upgrade options in shouldCommitEachBatch.
     */
    @NotNull
    private final String id;

    /**
     * Stays null until setContext is called; getContext turns a null value into an illegal-state
     * exception.
     */
    @Nullable
    private UpgradeScriptContext context;

    // функции для конвертации XMLValue и String
    private static final Function<XMLValue, String> XML_VALUE_TO_STRING_FUNCTION = value -> value.getText();
    /**
     * encodeMap uses this to wrap a string as the inner XML of an element named "r", and decodeMap
     * reads the text back with the function above.
     */
    private static final Function<String, XMLValue> STRING_TO_XML_VALUE_FUNCTION = value -> XMLValue.fromInnerXml(value, "r");

    /**
     * Lets a subclass choose its id explicitly instead of taking its class name.
     */
    protected UpgradeScript(@NotNull final String id) {
        this.id = id;
    }

    @SuppressWarnings("AbstractMethodCallInConstructor")
    protected UpgradeScript() {
        // The default id is the simple class name, so a subclass named FooUpgrade gets the id
        // "FooUpgrade" and the package is not part of the id.
        this.id = getClass().getSimpleName();
    }

    /**
     * Унникальный идентификатор скрипта обновления БД.
     */
    @NonNls
    @NotNull
    public String getId() {
        return id;
    }

    @NotNull
    public UpgradeScriptContext getContext() {
        // Fails fast, so a helper called before setContext reports the missing context instead of
        // hitting a null connection.
        if (context == null)
            throw Exceptions.illegalState("Context is not set");
        return context;
    }

    public void setContext(@Nullable final UpgradeScriptContext context) {
        this.context = context;
    }

    public Connection getConnection() {
        // Every SQL helper below gets its connection here, so they all share the context's
        // connection and its transaction.
        return getContext().getConnection();
    }

    /**
     * Функция для исполнения конкретной конвертации скрипта.
     *
     *
     * @throws Exception при возникновении ошибок в скрипте
     */
    @SuppressWarnings({"RedundantThrows", "ProhibitedExceptionDeclared"})
    public abstract void runUpgradeScript() throws Exception;

    protected RestoLogger log() {
        // Looked up on each call and named after the concrete subclass, so script messages can be
        // told apart in the log.
        return RestoLogger.getLogger(getClass());
    }

    protected int executeUpdate(@NonNls @Language("SQL") final String query) {
        // Wraps raw SQL without parameters so both overloads share the same logging and execution
        // path.
        return executeUpdate(new QueryBuilder(query));
    }

    protected int executeUpdate(final QueryBuilder query) {
        LOG.info.format("Execute update:%n%s", query);
        final int rowCount = query.executeUpdate(getConnection());
        // Only statements that start with "update" after trimming get a row-count line, so inserts
        // and deletes log just their text; Locale.ROOT keeps the lowercasing independent of the
        // default locale.
        if( LOG.isInfoEnabled() && query.getQuery().trim().toLowerCase(Locale.ROOT).startsWith("update")) {
            LOG.info.format("Updated rows: %d", rowCount);
        }
        return rowCount;
    }

    /**
     * Метод попытается переименовать свойства с в XMLValue.
     * Если в xmlValue не существует одного из свойств, данные о нем потеряны не будут.
     *
     * @param parentEntity сущность, которая сохраняется после переименования
     * @param xmlValue свойство, которое надо переименовать
     * @param oldToNewPropertyMapping мапинг массив имен,
     *           в котором ключ имена старых свойств, а значение    новых
     * @return переименовал ли метод то, что просили
     */
    protected boolean tryRenameProperties(@NotNull final XMLEntity parentEntity,
                                       @NotNull final XMLValue xmlValue,
                                       @NotNull final Map<String, String> oldToNewPropertyMapping){
        // Each mapping entry whose old name is present renames that element in place, and absent
        // names are skipped. With {a→b, c→d} and only "a" present, "a" becomes "b", the parent is
        // saved once, and the method returns true.
        boolean nameChanged = false;
        for (final Map.Entry<String, String> oldToNewPropertyEntry : oldToNewPropertyMapping.entrySet()) {
            if (xmlValue.hasProperty(oldToNewPropertyEntry.getKey())) {
                xmlValue.getProperty(oldToNewPropertyEntry.getKey())
                        .getElement().setName(oldToNewPropertyEntry.getValue());
                nameChanged = true;
            }
        }
        if (nameChanged) {
            // The parent entity is saved only when something changed, and at most once for the
            // whole mapping.
            getXmlDao().update(parentEntity);
        }
        return nameChanged;
    }

    /**
     * Данные из таблицы XMLEntity
     */
    @NotNull
    protected XMLEntityDao getXmlDao() {
        return getContext().getXmlDao();
    }

    @Override
    public String toString() {
        return getId();
    }

    /**
     * Этот скрипт запущен на ресторане, который реплицируется с чейна?
     */
    protected boolean isReplicatingRMS() {
        // A chain edition never counts as replicating, even if a ServerInstance exists.
        if (isChain()) return false; // Нет, это чейн, у которого в подчинении другие рестораны.
        final XMLEntityDao dao = getXmlDao();
        final XMLEntity serverInstance = dao.tryLoadSingleton("ServerInstance");
        // A restaurant counts as replicating only when the ServerInstance singleton exists and its
        // chainNode property is set; a missing singleton yields false.
        return ((serverInstance != null) && !serverInstance.isPropertyNull("chainNode"));
    }

    protected boolean isChainOrStandaloneRMS() {
        // True for a chain and for a restaurant whose ServerInstance is missing or has no
        // chainNode.
        return !isReplicatingRMS();
    }

    /**
     * Чейновская версия или ресторан?
     */
    protected boolean isChain() {
        // Exact, case-sensitive comparison with "chain"; a null edition yields false.
        return "chain".equals(getContext().getEdition());
    }

    /**
     * Вернет текущий ресторан (свойство rmsDepartment текущего узла).
     * <p/>
     * Для чейна не определен.
     */
    @Nullable
    protected Guid getCurrentRmsDepartmentId() {
        // A chain has no single current department, so it returns null without reading the node.
        if (isChain()) {
            return null;
        }
        final XMLEntity currentNode = getCurrentNode();
        // A null at any step, whether no node or no rmsDepartment property, makes the result null.
        final XMLValue rmsDepartmentProperty = currentNode != null ? currentNode.tryGetProperty("rmsDepartment") : null;
        return rmsDepartmentProperty != null ? rmsDepartmentProperty.getGuidValue() : null;
    }

    /**
     * Вернет текущий узел (свойство currentNode у ServerInstance), если он задан.
     */
    @Nullable
    protected XMLEntity getCurrentNode() {
        final XMLEntityDao dao = getXmlDao();
        // The lookup runs ServerInstance → currentNode GUID → node entity, and any missing link
        // returns null.
        final XMLEntity serverInstance = dao.tryLoadSingleton("ServerInstance");
        final XMLValue currentNodeProperty = serverInstance != null ? serverInstance.tryGetProperty("currentNode") : null;
        final Guid currentNodeId = currentNodeProperty != null ? currentNodeProperty.getGuidValue() : null;
        return (currentNodeId == null) ? null : dao.tryLoad(currentNodeId);
    }

    /**
     * Поиск корпоративного подразделения типа <code>concreteClassName</code> к которому принадлежит текущий
     * ресторан.
     *
     * @return искомое, если найдено; иначе - <code>null</code>.
     */
    @Nullable
    protected XMLEntity getCurrentRmsCorporatedEntity(@NotNull final String concreteClassName) {
        // A null department id, as on a chain, makes getParentOfType return null at once.
        return getParentOfType(getCurrentRmsDepartmentId(), concreteClassName);
    }

    /**
     * Поиск первого предка иерархии объект которого имеет конкретный класс <code>concreteClassName</code>.
     *
     * @param corporatedEntityId   ид. стартового элемента;
     * @param concreteClassName    имя конкретного класса искомого.
     *
     * @return объект если он найден в иерархии; иначе - <code>null</code>.
     */
    @Nullable
    protected XMLEntity getParentOfType(@Nullable final Guid corporatedEntityId, @NotNull final String concreteClassName) {
        // The walk starts with the given entity itself, so a start entity of the requested class
        // is returned directly.
        Guid parentId = corporatedEntityId;
        while (parentId != null) {
            final XMLEntity entity = getXmlDao().load(parentId);
            if (entity.getConcreteClassName().equals(concreteClassName)) {
                return entity;
            }
            // The walk follows the "parent" property upward and stops when the property is missing
            // or holds a null GUID.
            final XMLValue parentProperty = entity.tryGetProperty("parent");
            parentId = (parentProperty == null) ? null : parentProperty.getGuidValue();
        }
        return null;
    }

    /**
     * Вернет админскую роль
     */
    @NotNull
    protected Guid getAdminRoleId() {
        // The method collects every Role whose code is "ADM" and whose administrator flag is
        // present, non-null and true.
        final List<Guid> adminRolesId = new LinkedList<>();
        final List<XMLEntity> xmlRoles = getXmlDao().loadAll("Role");
        for (XMLEntity role : xmlRoles) {
            final XMLValue code = role.tryGetProperty("code");
            final XMLValue isAdmin = role.tryGetProperty("administrator");
            if (code != null && code.getStringValue() != null && "ADM".equals(code.getStringValue()) && isAdmin != null && !isAdmin.isNull() && isAdmin.getBooleanValue()) {
                adminRolesId.add(role.getId());
            }
        }

        // Exactly one match is required; zero or two matches throw, and the message lists the
        // count and the ids found.
        if (adminRolesId.size() != 1) throw new RuntimeException(String.format("Exception while searching for role with code=ADM: was found %d roles: %s", adminRolesId.size(), adminRolesId));

        return adminRolesId.get(0);
    }

    /**
     * Вернет наличный способ оплаты
     */
    @Nullable
    protected Guid getCashPaymentTypeId() {
        // The predefined cash payment type is preferred whenever it can be loaded.
        final XMLEntity cashPaymentType = getXmlDao().tryLoad("CashPaymentType", PredefinedGuids.PAYMENT_TYPE_CASH.getId());

        if (cashPaymentType != null) {
            return PredefinedGuids.PAYMENT_TYPE_CASH.getId();
        } else {
            // Entities without a "created" date are mapped to MAX_DATE, so they sort after all
            // dated ones.
            final Comparator<Date> dateComparator = Comparator.nullsLast(Comparator.<Date>naturalOrder());
            final java.util.function.Function<XMLEntity, Date> function = (entity) ->
                  entity.isPropertyNull("created") ? DateUtils.MAX_DATE : entity.getProperty("created").getDateValue();

            final List<XMLEntity> paymentTypes = getXmlDao().loadAllNotDeleted("CashPaymentType").stream()
                  .sorted(Comparator.comparing(function, dateComparator))
                  .collect(Collectors.toList());

            // Returns the oldest non-deleted CashPaymentType; if none are left, the result is
            // null.
            return paymentTypes.isEmpty() ? null : paymentTypes.get(0).getId();
        }
    }

    /**
     * Вернет набор наценок
     */
    @NotNull
    protected Set<Guid> loadIncreaseIds() {
       // A type is an increase when its "discount" flag is explicitly false. Otherwise it is an
       // increase when its percent is negative. For example, discount=false gives an increase
       // whatever the percent, discount=true with percent -5 gives an increase, and a missing flag
       // with percent 10 does not.
       Set<Guid> increaseIds = Sets.newHashSet();
       final List<XMLEntity> discountTypes = loadDiscountTypes(getXmlDao());

       for (XMLEntity discountType : discountTypes) {
           final Guid discountId = discountType.getId();
           final Boolean discount = discountType.tryGetPropertyValue("discount", (value) -> value.getBooleanValue());

           if (discount != null && !discount) {
               increaseIds.add(discountId);
           } else {
               final BigDecimal percent = discountType.tryGetPropertyValue("percent", (value) -> value.getBigDecimalValue());

               if (percent != null && percent.signum() == -1) {
                   increaseIds.add(discountId);
               }
           }
       }

       return increaseIds;
    }

    /**
     * Вернет типы скидок
     */
    @NotNull
    protected List<XMLEntity> loadDiscountTypes(final XMLEntityDao dao) {
        // Loads all types of these four classes through the passed DAO, not necessarily the
        // context DAO.
        final List<String> discountTypeNames = Arrays.asList("DiscountCardType", "FlyerDiscountType", "LuckyTicketDiscountType", "ServiceFeeDiscountType");
        return dao.loadAll(discountTypeNames);
    }

    /**
     * Добавить класс в таблицу {@code ForcedReplicationClass} (только на реплицируемом ресторане).
     * @param cls Класс сущности
     * @see #isForcedReplicationClassAdded(java.lang.String, int)
     */
    protected void addForcedReplicationClass(@NonNls final String cls) throws SQLException {
        // Both flags false means the row is not limited to inserts or updates.
        addForcedReplicationClass(cls, false, false);
    }

     /**
     * Добавить класс в таблицу {@code ForcedReplicationClass} (только на реплицируемом ресторане).
     * @param cls Класс сущности
     * @param onlyNew Репликация при вставке
     * @param onlyUpdate Репликация при обновлении
     * @see #isForcedReplicationClassAdded(java.lang.String, int)
     */
    protected void addForcedReplicationClass(@NonNls final String cls, final boolean onlyNew, final boolean onlyUpdate) throws SQLException {
        // The two flags are mutually exclusive.
        if (onlyNew && onlyUpdate)
            throw new IllegalArgumentException("OnlyNew and onlyUpdate cannot be set at the same time");

        // On chains and standalone restaurants the call does nothing.
        if (isReplicatingRMS() ) {
            // Checks for a row with revision 0 or lower; the insert below always writes revision
            // 0.
            if ( !isForcedReplicationClassAdded(cls, 0) ) {
                // New row: PostgreSQL gets the GUID as a UUID and other databases get it as a
                // string, and the script id becomes the reason.
                new QueryBuilder(
                        "INSERT INTO ForcedReplicationClass                              \n" +
                        "         (id, revision, className, reason, onlyNew, onlyUpdate) \n" +
                        "VALUES   (?, 0, ?, ?, ?, ?)                                     \n"
                      , (DBUtil.isPostgreSQL(getConnection())) ? Guid.next().toUUID() : Guid.next().toString()
                      , cls
                      , getId()
                      , onlyNew
                      , onlyUpdate
                      ).execute(getConnection());
            }
            else if (DBUtil.isPostgreSQL(getConnection())) {
                // An existing row gets the script id appended to its reason, cut to 255
                // characters. Its flags are ANDed, so a row stays onlyNew only while every caller
                // asked for onlyNew. An existing onlyNew=true row called with onlyNew=false ends
                // up false.
                new QueryBuilder(
                        "UPDATE ForcedReplicationClass                              \n" +
                        "   SET reason = LEFT(CONCAT(reason, ' ', ?), 255)          \n" +
                        "     , onlyNew = onlyNew AND ?                             \n" +
                        "     , onlyUpdate = onlyUpdate AND ?                       \n" +
                        " WHERE className = ?                                       \n"
                      , getId()
                      , onlyNew
                      , onlyUpdate
                      , cls
                      ).execute(getConnection());
            } else {
                // Same merge for the other dialect, using string + for concatenation and
                // multiplication of 0/1 values as the AND.
                new QueryBuilder(
                        "UPDATE ForcedReplicationClass                              \n" +
                        "   SET reason = LEFT(reason + ' ' + ?, 255)                \n" +
                        "     , onlyNew = onlyNew * ?                               \n" +
                        "     , onlyUpdate = onlyUpdate * ?                         \n" +
                        " WHERE className = ?                                       \n"
                      , getId()
                      , onlyNew ? 1 : 0
                      , onlyUpdate ? 1 : 0
                      , cls
                        ).execute(getConnection());
            }
        }
    }

     /**
     * Добавить зависимости пользователей
     */
    protected void addForcedReplicationUserDependencies() throws SQLException{
        // Classes that users depend on; repeated registrations only extend the reason of an
        // existing row.
        addForcedReplicationClass("CashFlowCategory");
        addForcedReplicationClass("ClientPriceCategory");
        addForcedReplicationClass("Conception");
        addForcedReplicationClass("CookingPlaceType");
        addForcedReplicationClass("Department");
        addForcedReplicationClass("CentralOffice");
        addForcedReplicationClass("CentralStore");
        addForcedReplicationClass("Corporation");
        addForcedReplicationClass("JurPerson");
        addForcedReplicationClass("OrgDevelopment");
        addForcedReplicationClass("SalePoint");
        addForcedReplicationClass("Manufacture");
        addForcedReplicationClass("Role");
        addForcedReplicationClass("Account");
    }

    /**
     * Добавить зависимости продуктов
     */
    protected void addForcedReplicationProductDependencies() throws SQLException{
        addForcedReplicationClass("ProductGroup");
        addForcedReplicationClass("AllergenGroup");
        addForcedReplicationClass("MeasureUnit");
        addForcedReplicationClass("ProductScale");
        addForcedReplicationClass("ProductSize");
        addForcedReplicationClass("ProductTagGroup");
        addForcedReplicationClass("ProductTag");
        addForcedReplicationClass("CookingType");
        // User and all user dependencies are registered as part of the product dependencies.
        addForcedReplicationClass("User");
        addForcedReplicationUserDependencies();
        addForcedReplicationClass("ProductItemCategory");
        addForcedReplicationClass("Store");
        addForcedReplicationClass("SourceNature");
    }

    /**
     * Counts rows for the class with revision at or below the given one; any count above zero
     * means the class is already registered.
     */
    protected boolean isForcedReplicationClassAdded(@NonNls final String cls, final int revision) throws SQLException {
        final Number val = new QueryBuilder(
            "SELECT COUNT(*) FROM ForcedReplicationClass WHERE className = ? AND revision <= ?"
          , cls
          , revision
        ).uniqueResult(getConnection(), 0);
        return val.longValue() != 0;
    }

    protected void initScheduledTaskTable() {
        // Column types come from DBUtil per dialect, so the same definition works on PostgreSQL
        // and on other databases.
        final String guidType = DBUtil.getGuidTypeName(getConnection());
        final String dateTimeType = DBUtil.getDateTimeTypeName(getConnection());
        final String stringType = DBUtil.getCharTypeName(getConnection());
        final String stringType32 = DBUtil.getCharTypeName(getConnection(), 32);
        final String textType = DBUtil.getTextTypeName(getConnection());
        DBUtil.createOrAlterTable(getConnection(), "ScheduledTaskEntity",
                Pair.create("id", guidType + " not null primary key"),
                Pair.create("dtype", stringType32 + " not null"),
                Pair.create("lastModifyNode", guidType),
                Pair.create("revision", "int not null"),
                Pair.create("department", guidType),
                Pair.create("period", "int"),
                Pair.create("plannedDate", dateTimeType),
                Pair.create("cronExpression", stringType),
                Pair.create("periodClosingDate", dateTimeType),
                Pair.create("sqlExpression", stringType),
                Pair.create("documentIds", textType)
        );
    }

    protected void addImmediateScheduledTask(String taskName) {
        // The table is created or altered first, so the insert works on databases where it does
        // not exist yet.
        initScheduledTaskTable();
        // The row is due now (period 0, CURRENT_TIMESTAMP) and is stamped with the current
        // transaction revision; the task name becomes the dtype.
        new QueryBuilder("INSERT INTO ScheduledTaskEntity (dtype, id, revision, period, plannedDate) VALUES (?, ?, ?, 0, CURRENT_TIMESTAMP)"
            , taskName
            , Guid.next()
            , getXmlDao().getTransactionRevision()
        ).executeUpdate(getConnection());
    }

    @NotNull
    protected static Map<String, String> decodeMap(@NotNull Map<XMLValue, XMLValue> valueMap) {
        // Keys and values are both converted to their XML text.
        return Functions.transformMap(valueMap, XML_VALUE_TO_STRING_FUNCTION, XML_VALUE_TO_STRING_FUNCTION);
    }

    @NotNull
    protected static Map<XMLValue, XMLValue> encodeMap(@NotNull Map<String, String> stringMap) {
        // Each key and value becomes an XMLValue built from the string as inner XML of an "r"
        // element.
        return Functions.transformMap(stringMap, STRING_TO_XML_VALUE_FUNCTION, STRING_TO_XML_VALUE_FUNCTION);
    }

	/**
     * Вернет текущую версию БД для модификации объектов в рамках текущей транзакции
     */
    protected int getRevisionForModifications() {
        // The same revision addImmediateScheduledTask writes into new ScheduledTaskEntity rows.
        return getContext().getXmlDao().getTransactionRevision();
    }

    /**
     * Only the first AcceleratedUpgrade annotation that matches the table name case-insensitively
     * and is not a columnsUpdater counts. Batches are committed one by one when the upgrade
     * options for this script, table and dialect say the work is not a single transaction. With no
     * matching annotation the method returns false, and the upgrade keeps one transaction.
     */
    @Override
    public boolean shouldCommitEachBatch(@NotNull String tableName) {
        // коммитить каждый батч, если для таблицы задано ускоренное обновление не в одной транзакции
        return Arrays.stream(this.getClass().getAnnotationsByType(AcceleratedUpgrade.class))
              .filter(annotation -> tableName.equalsIgnoreCase(annotation.table()))
              .filter(annotation -> !annotation.columnsUpdater())
              .findFirst()
              .map(accelerator -> !RestoServiceLocator.get(RestoUpgradeProperties.class).getUpgradeOptions(getId(), accelerator.table(), DBUtil.isPostgreSQL(getConnection()), false).isSingleTransaction())
              .orElse(false);
    }
}
