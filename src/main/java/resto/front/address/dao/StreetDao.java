/*
 * Server component that reads and writes Street rows through Hibernate criteria, raw SQL and the
 * current HibernateSession. initialize must run first: it registers a listener on the injected
 * EntityManager that refreshes a street's revision part whenever one is created or updated through
 * it. The save and merge methods refresh the revision part themselves and write only when
 * GlobalRevisionHelper says the incoming copy should replace the stored one. Readers page through
 * streets by the pair of revision and revision part.
 */
package resto.front.address.dao;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.config.ServerComponent;
import resto.db.AbstractObjectEventListener;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.TypedCriteria;
import resto.front.address.City;
import resto.front.address.Street;
import resto.replication.GlobalRevisionHelper;
import resto.rpc.UsesDB;
import resto.utils.LocalRevisionHelper;
import resto.validate.Validator;

public class StreetDao implements ServerComponent {
    @NotNull
    private final EntityManager entityManager;

    public StreetDao(@NotNull EntityManager entityManager) {
        this.entityManager = entityManager;
    }


    @Override
    public void initialize() {
        // Without this registration, streets created or updated through the EntityManager keep
        // their previous revision part.
        entityManager.addListener(Street.class, new StreetRevisionPartListener());
    }

    private static class StreetRevisionPartListener extends AbstractObjectEventListener<Street> {
        @Override
        public void onCreated(Street street) {
            LocalRevisionHelper.updateRevisionPart(street);
        }

        @Override
        public void onUpdating(Street street) {
            LocalRevisionHelper.updateRevisionPart(street);
        }
    }

    @UsesDB
    @NotNull
    public Collection<Street> getAllStreets(final int revision) {
        return HibernateUtil.getAllByRevision(Street.class, revision);
    }

    @UsesDB
    @NotNull
    public List<Street> getStreetsBatch(long revision, int batchSize) {
        // Splits a packed local revision into its revision and revision part with
        // LocalRevisionHelper, then delegates to the three-argument overload.
        return getStreetsBatch(LocalRevisionHelper.extractRevision(revision), LocalRevisionHelper.extractRevisionPart(revision), batchSize);
    }

    @UsesDB
    @NotNull
    public List<Street> getStreetsBatch(int revision, int revisionPart, int batchSize) {
        // Selects streets that come strictly after the given pair in (revision, revisionPart)
        // order. With revision 5 and part 3, streets at 6/0 and 5/4 are returned, but 5/3 and 4/9
        // are not. Sorting ascending by both and capping at batchSize lets a caller pass the pair
        // of the last street returned to fetch the next page without repeats.
        TypedCriteria<Street> criteria = TypedCriteria
                .forClass(Street.class)
                .add(Restrictions.disjunction()
                        .add(Street.REVISION_PROPERTY.greaterThan(revision))
                        .add(Restrictions.conjunction()
                                .add(Street.REVISION_PROPERTY.isEqualTo(revision))
                                .add(Street.REVISION_PART_PROPERTY.greaterThan(revisionPart))))
                .addOrder(Street.REVISION_PROPERTY, true)
                .addOrder(Street.REVISION_PART_PROPERTY, true)
                .setMaxResults(batchSize);
        return criteria.list();
    }

    @UsesDB
    @NotNull
    public List<Street> getStreetsWithExactLocalRevision(long localRevision) {
        return getStreetsWithExactLocalRevision(LocalRevisionHelper.extractRevision(localRevision), LocalRevisionHelper.extractRevisionPart(localRevision));
    }

    @UsesDB
    @NotNull
    public List<Street> getStreetsWithExactLocalRevision(int revision, int revisionPart) {
        // Matches both halves exactly, so every street that shares one local revision comes back;
        // the list is empty when no street has that pair.
        TypedCriteria<Street> criteria = TypedCriteria
                .forClass(Street.class)
                .add(Street.REVISION_PROPERTY.isEqualTo(revision))
                .add(Street.REVISION_PART_PROPERTY.isEqualTo(revisionPart))
                .addOrder(Street.REVISION_PROPERTY, true)
                .addOrder(Street.REVISION_PART_PROPERTY, true);
        return criteria.list();
    }

    /**
     * Условие: параметр не null
     * Результат: nullable - улица с данным идентификатором или null, когда не нашли
     * Инварианты: нет
     */
    @UsesDB
    public Street getStreetByIdNullable(@NotNull Guid id) {
        return HibernateUtil.getById(Street.class, id);
    }

    /**
     * Условие: параметр не null
     * Результат: ненулевой - улица с данным идентификатором
     * Инварианты: нет
     */
    @UsesDB
    @NotNull
    public Street getStreetById(@NotNull Guid id) {
        // Unlike getStreetByIdNullable, a missing row becomes a RestoException that names the id.
        Street street = HibernateUtil.getById(Street.class, id);
        if (street == null)
            throw RestoException.format("couldn't find street with id %s", id);
        return street;
    }

    /**
     * Результат: ненулевой - пустая улица
     */
    @UsesDB
    @NotNull
    public Street getEmptyStreet() {
        // Depends on the predefined empty street being in the database; otherwise getStreetById
        // throws.
        return getStreetById(PredefinedGuids.EMPTY_STREET_ID.getId());
    }

    /**
     * Условие: параметр не null
     * эффекты: если улицу нужно обновить - создает ее или обновляет
     * Результат: нет
     * инварианты: - при обновлении улицы -- параметр == сохраненная улица
     *  - если объект сохранен, id параметра и сохраненного объекта не изменились
     */
    @UsesDB(write = true)
    public void saveOrUpdateStreet(@NotNull Street street) {
        // existing is null for a new street. GlobalRevisionHelper compares it with the incoming
        // one, and nothing is written when it says no update is needed. The revision part is
        // refreshed before validation and saving so the stored row carries it, and saveOrUpdate
        // then attaches this very instance to the session.
        Street existing = HibernateUtil.getById(Street.class, street.getId());
        if(GlobalRevisionHelper.isShouldUpdate(existing, street)) {
            LocalRevisionHelper.updateRevisionPart(street);
            Validator.validate(street);
            HibernateSession.get().saveOrUpdate(street);
        }
    }

    /**
     * Условие: параметр не null
     * эффекты: если улицу нужно обновить - создает ее или перезаписывает
     * Результат: нет
     * инварианты: - при обновлении улицы -- параметр == сохраненная улица
     *  - если объект сохранен, id параметра и сохраненного объекта не изменились
     */
    @UsesDB(write = true)
    public void mergeStreet(@NotNull Street street) {
        Street existing = HibernateUtil.getById(Street.class, street.getId());
        if(GlobalRevisionHelper.isShouldUpdate(existing, street)) {
            LocalRevisionHelper.updateRevisionPart(street);
            Validator.validate(street);
            // Same check and order as saveOrUpdateStreet, but merge copies the state onto the
            // session's persistent instance, so the passed object itself stays detached; this
            // suits cases where another instance with the same id may already be loaded in the
            // session.
            HibernateSession.get().merge(street);
        }
    }

    /**
     * Условие: параметры не null
     * Результат: nullable - первая найденная улица заданного города, безразлично к регистру
     * инварианты:
     *  - результат безразличен к регистру
     */
    @UsesDB
    @Nullable
    public Street getByName(@NotNull String name, @NotNull City city) {
        // The query narrows rows by name. The loop then keeps the first street whose name matches
        // ignoring case and whose city has the same id as the given one, and null is returned if
        // none does.
        List<Street> streets = TypedCriteria
                .forClass(Street.class)
                .add(Street.NAME.isEqualTo(name))
                .list();
        for (Street st : streets)
            if (StringUtils.equalsIgnoreCase(st.getName(), name) && city.getId().equals(st.getCity().getId()))
                return st;
        return null;
    }

    /**
     * Условие: параметры не null
     * Результат: ненулевой - коллекция улиц заданного имени в заданном городе
     */
    @UsesDB
    @NotNull
    public Collection<Street> getAllStreetByName(@NotNull String name, @NotNull City city) {
        // Unlike getByName, both name and city are filtered in the query and every match is
        // returned, giving an empty collection when none matches.
        Collection<Street> streets = TypedCriteria
                .forClass(Street.class)
                .add(Street.NAME.isEqualTo(name))
                .add(Street.CITY.isEqualTo(city))
                .list();
        return streets;
    }

    /**
     * Условие: параметр не null
     * Результат: ненулевой - все не помеченные на удаление улицы для заданного города
     * инварианты: нет
     */
    @UsesDB
    @NotNull
    public Collection<Street> getNotDeletedStreetsByCity(@NotNull City city) {
        // The query itself excludes deleted streets, so the collection holds only the live streets
        // of that city.
        Collection<Street> streets = TypedCriteria
                .forClass(Street.class)
                .add(Street.DELETED.isEqualTo(false))
                .add(Street.CITY.isEqualTo(city))
                .list();
        return streets;
    }

    /** Получить количество привязанных к улице адресов
     *
     * @param street улица, адреса которой считаем, не null
     * @return int
     */
    @UsesDB
    public int getCountAddressesByStreet(@NotNull Street street) {
        String sql =
            "SELECT COUNT(*)                        \n" +
            "  FROM CustomersAddresses              \n" +
            " WHERE addresses_element_street_id = ? \n";
        // Counts the CustomersAddresses rows that reference the street's id, using the session's
        // JDBC connection. COUNT(*) always yields one row, for example 0 for an unused street, and
        // the driver's numeric type is narrowed with intValue.
        return ((Number)new QueryBuilder(sql, street.getId()).uniqueResultStrict(HibernateSession.getJDBCConnection())).intValue();
    }

    /**
     * Условие: параметр не null
     * Результат: nullable - улица с данным КЛАДРовым идентификатором или null, когда не нашли
     * Инварианты: нет
     */
    @UsesDB
    @Nullable
    public Street getStreetByExternalId(@NotNull String externalId) {
        // Matches externalId exactly, a column that Street indexes, and reads a single result.
        return TypedCriteria
                .forClass(Street.class)
                .add(Street.EXTERNAL_ID.isEqualTo(externalId))
                .uniqueResult();
    }
}
