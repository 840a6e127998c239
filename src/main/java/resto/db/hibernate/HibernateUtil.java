/*
 * Static helpers for Hibernate data access: loading, counting, summing, deleting and lazily
 * iterating entities through the current session returned by HibernateSession.get(), plus building
 * criteria and projections. Most read methods create a Criteria or HQL query, run it, then pass
 * the rows through duplicate filtering or a single-result pick. Classes whose fields hold
 * collections or association annotations are detected once and cached; the fetch paths check that
 * flag to sort and deduplicate in memory, reject row limits, or page results. It also maps
 * database exceptions to error codes, shifts Date milliseconds through fixed last-digit tables,
 * and truncates comment text.
 */
package resto.db.hibernate;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.metamodel.Attribute;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.Session;
import org.hibernate.StaleStateException;
import org.hibernate.annotations.Cascade;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.exception.DataException;
import org.hibernate.exception.JDBCConnectionException;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.query.Query;
import org.hibernate.type.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.postgresql.util.PSQLException;

import resto.RestoException;
import resto.core.RestoCoreProperties;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.PagingResultList;
import resto.db.QueryBuilder;
import resto.db.ScrollingResultList;
import resto.db.loaders.WithAfterLoad;
import resto.db.maintenance.DatabaseErrorCode;
import resto.db.metadata.ClassMetaData;
import resto.db.mssql.SqlServerHelper;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.collect.OrderingUtil;

public class HibernateUtil {

    /**
     * Per-class cache for isClassWithAssociations, filled on first use and never cleared; the
     * concurrent map lets threads share it without locking.
     */
    private static final ConcurrentMap<Class, Boolean> CLASSES_WITH_ASSOCIATIONS = new ConcurrentHashMap<>();
    /**
     * Per-class cache for isClassWithCascadeAssociations, filled the same way as the map above.
     */
    private static final ConcurrentMap<Class, Boolean> CLASSES_WITH_CASCADE_ASSOCIATIONS = new ConcurrentHashMap<>();

    /**
     * Lookup tables indexed by the last decimal digit (0 to 9) of a millisecond value; each entry
     * is the replacement last digit used by applyLastDigitFunction, so every table must keep
     * exactly ten entries.
     */
    private static final int[] MS_SQL_SERVER_MILLIS_ROUND = {0, 0, 3, 3, 3, 7, 7, 7, 7, 10};
    private static final int[] MS_SQL_SERVER_MILLIS_PREVIOUS = {-3, -3, 0, 0, 0, 3, 3, 3, 3, 7};
    private static final int[] MS_SQL_SERVER_MILLIS_NEXT = {3, 3, 7, 7, 7, 10, 10, 10, 10, 13};

    /**
     * Returns the first element or null for an empty list, so callers cannot tell "no row" from a
     * stored null.
     */
    private static <T> T getSingleResult(List<T> list) {
        return !list.isEmpty() ? list.get(0) : null;
    }

    /**
     * Выборка записи по условию.
     * @param cls класс выбираемого объекта
     * @param hsqlWhereClause условие поиска в формате HSQL
     * @return запрашиваемый класс, если найден согласно условию, иначе null
     */
    public static <T> T fetch(Class<T> cls, QueryBuilder hsqlWhereClause) {
        // The first element is taken after duplicate filtering, so it is the first distinct entity
        // in query order.
        return getSingleResult(fetchAll(cls, hsqlWhereClause));
    }

    /**
     * Выборка записей по условию.
     * @param cls класс выбираемого объекта
     * @param hsqlWhereClause условие поиска в формате HSQL
     * @return все запрашиваемый класс согласно условию
     */
    public static <T> List<T> fetchAll(Class<T> cls, QueryBuilder hsqlWhereClause) {
        // The entity is aliased as "this" by createQuery, so the where clause may refer to its
        // properties through that alias.
        Query query = createQuery(HibernateSession.get(), cls, hsqlWhereClause);
        List<T> list = query.list();
        // Duplicates are removed because a query over joined rows can return the same entity more
        // than once.
        return CollectionsUtil.filterDuplicates(list);
    }

    /**
     * Производит выборку записей выбранного класса по критерию с сортировкой.
     * @param cls класс искомых объектов
     * @param criterion критерий поиска
     * @param orderBySelector селектор для сортировки записей
     * @param asc направление сортировки true/false -  по возрастанию/по убыванию соответственно
     * @return список искомых объектов
     */
    public static <T extends Entity> List<T> fetchAll(Class<T> cls, Criterion criterion, ComparableProperty orderBySelector, boolean asc) {
        Criteria criteria = HibernateSession.get().createCriteria(cls);
        criteria.add(criterion);
        if (isClassWithAssociations(cls)) {
            // Для классов с ассоциациями сортировка и удаление дубликатов выполняются в памяти.
            List<T> list = criteria.list();
            return HibernateUtil.sortAndRemoveDuplicates(list, orderBySelector, asc);
        }
        // Only classes without associations reach this line, so the database does the ordering and
        // no deduplication is needed.
        criteria.addOrder(asc ? orderBySelector.sortAsc() : orderBySelector.sortDesc());
        return criteria.list();
    }

    /**
     * Производит выборку записей выбранного класса по критерию с сортировкой и ограничением количества результатов.
     * Не поддерживается для классов с ассоциациями.
     * @param cls класс искомых объектов
     * @param criterion критерий поиска
     * @param orderBySelector селектор для сортировки записей
     * @param asc направление сортировки true/false -  по возрастанию/по убыванию соответственно
     * @param maxResult максимальное количество возвращаемых результатов
     * @return список искомых объектов
     */
    public static <T extends Entity> List<T> fetchAll(Class<T> cls, Criterion criterion, ComparableProperty orderBySelector, boolean asc, int maxResult) {
        if (isClassWithAssociations(cls)) {
            // Checked before any criteria is built, so the call fails without touching the
            // session.
            throw Exceptions.illegalArgument("Criteria.setMaxResults will not work correctly for class with associations: %s", cls);
        }
        Criteria criteria = HibernateSession.get().createCriteria(cls);
        // A null criterion means no filter: every row of the class is ordered and limited.
        if (criterion != null) {
            criteria.add(criterion);
        }
        criteria.addOrder(asc ? orderBySelector.sortAsc() : orderBySelector.sortDesc());
        criteria.setMaxResults(maxResult);
        return criteria.list();
    }

    /**
     * Same lookup as getById, but a missing entity becomes an exception naming the class and id
     * instead of null.
     */
    public static <T extends Entity> T fetchByIdStrict(Class<T> cls, Guid id) {
        T t = getById(cls, id);
        if (t == null) {
            throw RestoException.format("Cannot find %s with id '%s'", cls.getName(), id);
        }
        return t;
    }

    /**
     * Получение объекта persistent класса по известному Id.
     * @param cls класс искомого объекта
     * @param id идентификатор искомого объекта
     * @return объект persistent класса по известному Id
     */
    @SuppressWarnings("ConstantConditions")
    public static <T extends Entity> T getById(Class<T> cls, @NotNull Guid id) {
        T entity;
        // Null metadata sends the lookup to an HQL query by id; otherwise the session's get is
        // used.
        ClassMetadata classMetadata = RestoServiceLocator.get(HibernateConfiguration.class).getClassMetadataSafe(cls);
        if (classMetadata == null) {
            entity = queryById(cls, id);
        } else {
            entity = cls.cast(HibernateSession.get().get(cls, id));
        }
        // The after-load hook runs on whichever path produced the result.
        WithAfterLoad.afterLoad(entity);
        return entity;
    }

    /**
     * Return all by revision greater than argument
     * @param clazz entity class
     * @param revision the reference revision
     * @return list of all suitable elements
     */
    public static <T extends CachedEntity> Collection<T> getAllByRevision(Class<T> clazz, int revision) {
        // Only entities whose revision is strictly greater are returned: revision 5 matches 6 and
        // above, not 5.
        return TypedCriteria.forClass(clazz).add(CachedEntity.REVISION_PROPERTY.greaterThan(revision)).list();
    }

    /**
     * Выборка объекта заданного класса по известному Id кешируемым HQL запросом.
     * @param cls класс искомого объекта
     * @param id id искомого объекта
     * @return найденный объект class'а или null
     */
    @SuppressWarnings("ConstantConditions")
    public static <T extends Entity> T queryById(Class<T> cls, @NotNull Guid id) {
        // Marked cacheable, so repeated lookups of the same id can be served from the query cache.
        Object o = new QueryBuilder("from " + cls.getName() + " where id = ?0", id)
                .createQuery(HibernateSession.get())
                .setCacheable(true)
                .uniqueResult();
        return cls.cast(o);
    }

    public static <T extends Entity> boolean deleteById(Class<T> cls, @NotNull Guid id, boolean strict) {
        // A bulk HQL delete that returns the number of affected rows rather than loading the
        // entity first.
        Query query = new QueryBuilder("delete from " + cls.getName() + " where id = ?0", id)
                .createQuery(HibernateSession.get());
        int i = query.executeUpdate();
        // With strict set, deleting zero rows is an error; without it, the boolean result reports
        // whether any row went.
        if (strict && i <= 0) {
            throw Exceptions.illegalState("Cannot delete entity of %s with id %s", cls, id);
        }
        return i > 0;
    }

    /**
     * Выборка Hibernate Criteria.
     * @param cls класс выборки записей
     * @param criterion критерий поиска записей
     * @param projection возвращаемая проекция
     */
    public static <T> T fetch(Class<?> cls, Criterion criterion, TypedProjection<T> projection) {
        // Returns the first projected row, or null when the criteria match nothing.
        return getSingleResult(fetchAll(cls, criterion, projection));
    }

    /**
     * Выборка списка Hibernate Criteria.
     * @param cls класс выборки записей
     * @param criterion критерий поиска записей
     * @param projection возвращаемая проекция
     */
    public static <T> List<T> fetchAll(Class<?> cls, Criterion criterion, TypedProjection<T> projection) {
        Criteria criteria = HibernateSession.get().createCriteria(cls);
        // A null criterion leaves the criteria unfiltered, so the projection covers every row of
        // the class.
        if (criterion != null)
            criteria.add(criterion);
        return ProjectionBuilder.list(criteria, projection);
    }

    /**
     * Проверка наличия сущности в базе.
     * @param cls класс сущности
     * @param id идентификатор искомой сущности
     * @return true - если сущность существует в базе, в противном случае false
     */
    public static boolean exists(Class<? extends Entity> cls, Guid id) {
        // Existence is a row count over a single id restriction.
        Criterion criterion = Entity.ID.isEqualTo(id);
        return exists(cls, criterion);
    }

    @Deprecated
    private static boolean exists(Class<? extends Entity> cls, Criterion... criterions) {
        Criteria criteria = HibernateSession.get().createCriteria(cls);
        for (Criterion criterion : criterions) {
            if (criterion != null)
                criteria.add(criterion);
        }
        Object res = criteria.setProjection(Projections.rowCount()).uniqueResult();
        // A null or zero count both give false; any count of one or more gives true.
        return res != null && ((Number) res).intValue() >= 1;
    }

    private static Query createQuery(Session session, Class cls, QueryBuilder hsqlWhereClause) {
        // Builds "from <class name> this <clause>", so the clause must start with its own keyword
        // such as "where" or "order by".
        return new QueryBuilder("from ").append(cls.getName()).append(" this ").append(hsqlWhereClause).createQuery(session);
    }

    /**
     * Выбирает список всех идентификаторов по заданному классу и критерию.
     */
    public static List<Guid> fetchAllIds(Class cls, Criterion criterion) {
        Criteria criteria = HibernateSession.get().createCriteria(cls);
        criteria.add(criterion);
        // Only identifiers are selected, so no entities are loaded into the session.
        criteria.setProjection(Projections.id());
        List<Guid> ids = criteria.list();
        return CollectionsUtil.filterDuplicates(ids);
    }

    /**
     * Логическое объединение условий where "AND"
     */
    public static Criterion and(Criterion first, Criterion second, Criterion... crits) {
        // All given criteria are joined; a null in the varargs is passed on to the conjunction as
        // is.
        Conjunction r = Restrictions.conjunction();
        r.add(first);
        r.add(second);
        for (Criterion crit : crits) {
            r.add(crit);
        }

        return r;
    }

    /**
     * Логическое объединение условий where "AND"
     */
    public static Criterion and(Iterable<Criterion> crits) {
        // An empty iterable yields an empty conjunction.
        Conjunction r = Restrictions.conjunction();
        for (Criterion crit : crits) {
            r.add(crit);
        }

        return r;
    }

    /**
     * Логическое объединение условий where "OR"
     */
    public static Criterion or(Criterion first, Criterion second, Criterion... crits) {
        // Same shape as the AND overload, but the criteria are joined into a disjunction.
        Disjunction r = Restrictions.disjunction();
        r.add(first);
        r.add(second);
        for (Criterion crit : crits) {
            r.add(crit);
        }

        return r;
    }

    /**
     * Логическое объединение условий where "OR"
     */
    public static Criterion or(Iterable<Criterion> crits) {
        // An empty iterable yields an empty disjunction.
        Disjunction r = Restrictions.disjunction();
        for (Criterion crit : crits) {
            r.add(crit);
        }

        return r;
    }

    /**
     * Удаление объекта в базе данных по заданному классу и идентификатору.
     * @param cls класс удаляемого объекта
     * @param obj удаляемый объект
     */
    public static <T extends Entity> void delete(Class<T> cls, T obj) {
        // The object passed in is not deleted itself; the instance with its id is looked up in the
        // session and that one is deleted.
        Object entity = HibernateSession.get().get(cls, obj.getId());
        if (entity != null) {
            HibernateSession.get().delete(entity);
        } else {
            // When the session's get finds nothing, getById is tried as well, which also covers
            // classes without Hibernate metadata.
            HibernateSession.get().delete(getById(cls, obj.getId()));
        }
    }

    /**
     * Производит вычисление агрегирующей функции sum по указанному полю seletionField сущности cls,
     * удовлетворяющей условию criterion.
     * @param cls класс сущности, по результату вычисления агрегирующей функции sum
     *            которой производится анализ
     * @param criterion условие запроса
     * @param selectionField поле сущности, которую нужно просуммировать
     * @return значение агрегирующей функции sum по указанному полю selectionField, если ни одна запись
     *         не удовлентворяет условию criterion, или список записей пуст, то возвращает 0
     */
    public static BigDecimal sum(Class<? extends Entity> cls,
                                 Criterion criterion,
                                 ComparableProperty<BigDecimal> selectionField) {
        Criteria criteria = HibernateSession.get().createCriteria(cls);
        criteria.add(criterion);
        criteria.setProjection(selectionField.sum());

        // A SQL SUM over no matching rows comes back null, so both the empty and the null case
        // turn into zero.
        return getSingleResult(criteria, new BigDecimal(0));
    }

    /**
     * Returns the first row cast unchecked to T, falling back to defaultValue both when the list
     * is empty and when that row is null.
     */
    public static <T> T getSingleResult(Criteria criteria, T defaultValue) {
        List list = criteria.list();
        if (list.isEmpty()) {
            return defaultValue;
        }
        T res = (T) list.get(0);
        return res == null ? defaultValue : res;
    }

    public static int count(Class<? extends Entity> cls,
                            Criterion where) {
        Criteria criteria = HibernateSession.get().createCriteria(cls);
        criteria.add(where);
        criteria.setProjection(org.hibernate.criterion.Projections.rowCount());
        // Zero is passed as a Number so the row count, whatever numeric type it has, reads through
        // intValue.
        return getSingleResult(criteria, (Number) 0).intValue();
    }

    public static int executeUpdate(QueryBuilder query) {
        // Runs an update or delete statement in the current session and returns how many rows it
        // changed.
        return query.createQuery(HibernateSession.get()).executeUpdate();
    }

    /**
     * Сортирует коллекцию по значению свойства (при равенстве значений - по id) и удаляет дубликаты.
     * @param coll исходная коллекция
     * @param comparatorProperty свойство, по значению которого производится сортировка
     * @param asc направление сортировки true/false -  по возрастанию/по убыванию соответственно
     * @return отсортированную коллекцию, дубликаты в которой отфильтрованы
     */
    public static <T extends Entity> List<T> sortAndRemoveDuplicates(Collection<T> coll, ComparableProperty<?> comparatorProperty, boolean asc) {
        // The TreeSet drops any element its comparator ranks equal to one already held, so
        // entities with the same sort value and the same id collapse into one.
        TreeSet<T> ts = new TreeSet<>((o1, o2) -> {
            try {
                Comparable f1 = (Comparable) comparatorProperty.getValue(o1);
                if (f1 instanceof Date) {
                    // Converting to epoch millis lets Date subclasses compare by instant through
                    // the same natural ordering.
                    f1 = ((Date) f1).getTime(); // даты сравниваются по миллисекундам
                }
                Comparable f2 = (Comparable) comparatorProperty.getValue(o2);
                if (f2 instanceof Date) {
                    f2 = ((Date) f2).getTime();
                }
                // Swapping the operands reverses only the value order; nulls, first when
                // ascending, therefore come last when descending.
                if (!asc) {
                    Comparable t = f1;
                    f1 = f2;
                    f2 = t;
                }

                int i = OrderingUtil.naturalNullsFirst().compare(f1, f2);
                if (i != 0) {
                    return i;
                }

                // Ties on the value fall back to the id in ascending order whatever asc says, so
                // the result stays deterministic.
                return o1.getId().compareTo(o2.getId());
            } catch (Exception e) {
                // Any failure reading the property, including a value that is not Comparable, is
                // rethrown and aborts the whole sort.
                throw RestoException.rethrow(e);
            }
        });
        ts.addAll(coll);
        return new ArrayList<>(ts);
    }

    /**
     * Возвращает соединение JDBC, с которым работает сессия Hibernate.
     * @param session сессия Hibernate
     * @return Соединение JDBC
     */
    public static Connection getJDBCConnection(Session session) {
        // A null session is reported as an explicit error rather than failing inside the cast.
        if (session == null) {
            throw RestoException.format("Argument session is null");
        }
        try {
            SessionImplementor impl = (SessionImplementor) session;
            return impl.connection();
        } catch (ClassCastException e) {
            throw RestoException.wrap(e).format("Session does not implement SessionImplementor");
        }
    }

    /** Возвращает Sql проекцию по типу и алиасу */
    public static Projection sqlProjection(String sqlExpression, String alias, Type type) {
        // The alias is appended to the expression: sqlExpression "a + b" with alias "total" gives
        // "a + b as total", whose single column is typed with type.
        return Projections.sqlProjection(sqlExpression + " as " + alias,
                                         new String[]{ alias },
                                         new Type[]{ type });
    }

    /** Возвращает Sql проекцию, сгруппированную по sqlExpression, по типу и алиасу */
    public static Projection sqlGroupProjection(String sqlExpression, String alias, Type type) {
        // The select part carries the alias while the group-by part uses the bare expression,
        // since the alias is not used in the grouping.
        return Projections.sqlGroupProjection(sqlExpression + " as " + alias,
                                              sqlExpression,
                                              new String[]{ alias },
                                              new Type[]{ type });
    }

    /**
     * Возвращает ленивый итератор по объектам, выбранным по заданному критерию. Для классов с ассоциациями
     * выборка производится постранично (размер страницы задаётся в настройках сервера).
     *
     * @param cls      класс возвращаемых сущностей
     * @param criteria критерий запроса
     * @return ленивый список
     */
    @SuppressWarnings({ "TypeParameterHidesVisibleType", "unchecked" })
    public static <T> Iterator<T> lazyFetchAll(Class<T> cls, Criteria criteria) {
        if (isClassWithAssociations(cls)) {
            // Classes with associations are read in pages whose size comes from the core
            // properties; others use a scrolling cursor.
            return PagingResultList.create(cls, criteria, RestoServiceLocator.get(RestoCoreProperties.class).getDbSelectPageSize());
        }
        return ScrollingResultList.create(criteria);
    }

    /**
     * Reports whether any field of the class is a Collection or carries an association or Cascade
     * annotation; a collection field counts even with no annotation.
     */
    public static boolean isClassWithAssociations(Class<?> cls) {
        Boolean result = CLASSES_WITH_ASSOCIATIONS.get(cls);
        if (result == null) {
            result = Boolean.FALSE;

            // Each field overwrites result, and the loop stops at the first true one, so the last
            // value written is the answer.
            for (Field field : ClassMetaData.getMetaData(cls).getFields()) {
                result = Collection.class.isAssignableFrom(field.getType()) ||
                        field.isAnnotationPresent(ManyToOne.class) ||
                        field.isAnnotationPresent(OneToMany.class) ||
                        field.isAnnotationPresent(OneToOne.class) ||
                        field.isAnnotationPresent(ManyToMany.class) ||
                        field.isAnnotationPresent(Cascade.class);
                if (result) {
                    break;
                }
            }

            // Both true and false are cached, so the field scan runs at most once per class in
            // normal use.
            CLASSES_WITH_ASSOCIATIONS.put(cls, result);
        }

        return result;
    }

    /**
     * Проверка, содержит ли сущность класса cls одну или несколько связей ONE_TO_MANY
     * @param cls проверяемый класс сущности
     * @return true в случае, если сущность содержит хотя бы одну связь ONE_TO_MANY,
     * false - в случае, если такой связи нет.
     */
    public static boolean isClassWithOneToManyAssociation(@NotNull Class<?> cls) {

        // Reads the Hibernate metamodel on every call instead of scanning fields, so it is not
        // cached and sees only mapped attributes.
        return RestoServiceLocator.get(HibernateConfiguration.class).getSessionFactoryImplementor().getMetamodel().managedType(cls)
                .getAttributes().stream().filter(Attribute::isAssociation).anyMatch(
                        attribute -> attribute.getPersistentAttributeType() == Attribute.PersistentAttributeType.ONE_TO_MANY);
    }

    public static DatabaseErrorCode decodeDatabaseError(Throwable e) {
        // The cause chain is searched for a JDBC exception first; its checks run in a fixed order,
        // so the first matching helper decides the code.
        SQLException sqlException = RestoException.getCauseOfType(e, SQLException.class);
        if (sqlException != null) {
            if (SqlServerHelper.isConnectionError(sqlException)) {
                return DatabaseErrorCode.DB_NO_CONNECTION;
            } else if (SqlServerHelper.isTransactionLogIsFullError(sqlException)) {
                return DatabaseErrorCode.DB_LOG_IS_FULL;
            } else if (SqlServerHelper.isSchemaError(sqlException)) {
                return DatabaseErrorCode.DB_SCHEMA_ERROR;
            } else if (SqlServerHelper.isDeadlockError(sqlException)) {
                return DatabaseErrorCode.DB_DEADLOCK_OCCURRED;
            } else if (SqlServerHelper.isDbSuspectError(sqlException)) {
                return DatabaseErrorCode.DB_SUSPECT;
            }
        }
        // A Hibernate cause is checked next; invalid data is tested before connection loss.
        HibernateException hibernateException = RestoException.getCauseOfType(e, HibernateException.class);
        if (hibernateException != null) {
            if (isInvalidDataException(hibernateException)) {
                return DatabaseErrorCode.DB_INVALID_DATA;
            } else if (isConnectionException(hibernateException)) {
                return DatabaseErrorCode.DB_NO_CONNECTION;
            }
        }
        PSQLException psqlException = RestoException.getCauseOfType(e, PSQLException.class);
        // A statement timeout is recognised only by an exact message match, so any other wording
        // falls through.
        if (psqlException != null && isStatementTimeoutException(psqlException)) {
            return DatabaseErrorCode.DB_STATEMENT_TIMEOUT;
        }
        // Neither a JDBC nor a Hibernate cause in the chain means the failure is not treated as a
        // database error.
        if (sqlException == null && hibernateException == null) {
            return DatabaseErrorCode.INTERNAL_ERROR;
        }
        return DatabaseErrorCode.DB_ERROR;
    }

    public static boolean isConnectionException(HibernateException e) {
        return e instanceof JDBCConnectionException;
    }

    /**
     * Является ли переданное исключение сигнализирующим о том, что
     * сохранение данных провалилось по какой-либо причине
     * (например возникло нарушение констрейнта ограничения уникальности)
     */
    public static boolean isInvalidDataException(HibernateException e) {
        // Constraint violations, stale updates, duplicate session objects and data errors all
        // count as data rejected by the save.
        return e instanceof ConstraintViolationException || e instanceof StaleStateException
                || e instanceof NonUniqueObjectException || e instanceof DataException;
    }

    private static boolean isStatementTimeoutException(PSQLException psqlException) {
        return psqlException.getMessage() != null && psqlException.getMessage().equals("ERROR: canceling statement due to statement timeout");
    }

    /**
     * Maximum comment length kept by trimComment.
     */
    public static final int COMMENT_LENGTH = 2000;

    @NotNull
    public static Date roundDateStrict(@NotNull Date date) {
        // Replaces the last millisecond digit through MS_SQL_SERVER_MILLIS_ROUND: a time ending in
        // 1005 ms has digit 5, maps to 7 and becomes 1007 ms.
        return applyLastDigitFunction(date, MS_SQL_SERVER_MILLIS_ROUND);
    }

    @NotNull
    public static Date prevDateStrict(@NotNull Date date) {
        // Uses MS_SQL_SERVER_MILLIS_PREVIOUS: a time ending in 1000 ms has digit 0, maps to -3 and
        // becomes 997 ms.
        return applyLastDigitFunction(date, MS_SQL_SERVER_MILLIS_PREVIOUS);
    }

    @NotNull
    public static Date nextDateStrict(@NotNull Date date) {
        // Uses MS_SQL_SERVER_MILLIS_NEXT: a time ending in 1009 ms has digit 9, maps to 13 and
        // becomes 1013 ms.
        return applyLastDigitFunction(date, MS_SQL_SERVER_MILLIS_NEXT);
    }

    private static Date applyLastDigitFunction(@NotNull Date date, int[] function) {
        long millis = date.getTime();
        // The last decimal digit of the epoch milliseconds indexes the table; 1234 ms gives 4.
        int lastDigitOrig = Math.toIntExact(millis % 10L);
        int lastDigitRounded = function[lastDigitOrig];
        // The result is millis minus the old digit plus the table value, so entries above 9 or
        // below 0 carry into the tens; an unchanged digit returns the same Date instance.
        Date result = (lastDigitOrig == lastDigitRounded) ? date : new Date(millis - lastDigitOrig + lastDigitRounded);
        return result;
    }

    @Nullable
    public static String trimComment(@Nullable String comment) {
        // Shortens a comment to COMMENT_LENGTH characters; null stays null.
        return boundLength(comment, COMMENT_LENGTH);
    }

    @Nullable
    public static String boundLength(@Nullable String comment, int length) {
        // Text of exactly length characters or fewer, and null, come back unchanged; longer text
        // keeps its first length UTF-16 characters.
        return comment != null && comment.length() > length ? comment.substring(0, length) : comment;
    }

    /**
     * Проверяет, есть ли у класса хоть одно поле с каскадной аннотацией
     * @param entityClass проверяемый класс сущности
     * @return true в случае, если есть аннтоация org.hibernate.annotations.Cascade, false - в противном случае
     */
    public static boolean isClassWithCascadeAssociations(Class<?> entityClass) {
        Boolean result = CLASSES_WITH_CASCADE_ASSOCIATIONS.get(entityClass);
        if (result == null) {
            result = Boolean.FALSE;

            for (Field field : ClassMetaData.getMetaData(entityClass).getFields()) {
                // Same scan as isClassWithAssociations but only the Cascade annotation counts, and
                // the answer is cached in its own map.
                result = field.isAnnotationPresent(Cascade.class);
                if (result) {
                    break;
                }
            }

            CLASSES_WITH_CASCADE_ASSOCIATIONS.put(entityClass, result);
        }

        return result;
    }
}
