/*
 * Stores a reference to a CachedEntity as only its Guid id in one column, and on read turns the id
 * back into the entity by looking it up in the EntityManager from RestoServiceLocator. As in
 * GuidType, setDbVendor selects a static MSSQL (bytes) or POSTGRES (UUID) strategy, and the public
 * nullSafeGet and nullSafeSet forward to it, so setDbVendor must be called first. Writing requires
 * the entity to be contained in the EntityManager. Reading an id that has no entity goes through
 * fromId, which logs a warning and yields null, or throws if setThrowOnNotFound(true) was set. The
 * second-level cache keeps only the id and resolves it again on assemble.
 */
package resto.db.hibernate.type;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.UUID;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.type.CustomType;
import org.hibernate.type.Type;
import org.hibernate.usertype.UserType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.DbVendor;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.TypesUtil;
import resto.utils.Exceptions;
import resto.utils.Pair;
import resto.utils.exceptions.RepeatExceptionHolder;
import resto.utils.log4j.RestoLogger;

/** Hibernate-тип ссылки на {@link CachedEntity}: в столбце хранится идентификатор, а сама сущность
 * берётся из {@link EntityManager}. Если сущность не найдена, возвращается null (с предупреждением в логе)
 * либо бросается исключение, если включён {@link #setThrowOnNotFound(boolean)}.
 */
public final class ReferenceEntityType implements UserType {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Reported to Hibernate as the property class and also used as the lookup class in fromId.
     */
    public static final Class<CachedEntity> RETURNED_CLASS = CachedEntity.class;

    public static final String TYPE = "resto.db.hibernate.type.ReferenceEntityType";
    private final static int SQL_TYPE = java.sql.Types.BINARY;
    private final static int[] TYPES = new int[] {SQL_TYPE};

    public static final Type CUSTOM_TYPE = new CustomType(new ReferenceEntityType());

    /**
     * Used by assemble, which has no query at hand; the not-found message then shows null as the
     * query.
     */
    private static final Pair<String, Exception> NULL_SQL_PAIR = Pair.<String, Exception> create(null, null);

    /**
     * Global switch shared by all instances and threads; with the default false, a missing
     * reference is logged and read as null.
     */
    private static boolean throwOnNotFound = false;

    private static final DbSpecificTypeImpl MSSQL = new DbSpecificTypeImpl() {
        private final DbVendor dbVendor = DbVendor.MSSQL;

        @Override
        public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
            String columnName = GuidType.validateAlias(names[0]);

            Entity value = null;

            byte[] array = rs.getBytes(columnName);

            // wasNull is checked after getBytes, so SQL NULL leaves value null and never reaches
            // fromId.
            if (!rs.wasNull()) {
                Guid id = Guid.fromByteArray(array);
                // The lambda defers getQueryString until fromId actually finds no entity, so a
                // successful lookup never builds the query text.
                value = fromId(id, columnName, owner, () -> dbVendor.getQueryString(rs));
            }

            if ( LOG.isTraceEnabled() ) {
                if (value == null) {
                    LOG.trace(String.format("returning null as column: %s", columnName));
                }
                else {
                    LOG.trace(String.format("returning %s as column: %s", value, columnName));
                }
            }

            return value;
        }

        @Override
        public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
            if ( value == null ) {
                st.setNull(index, SQL_TYPE);

                if ( LOG.isTraceEnabled() ) {
                    LOG.trace(String.format("binding null to parameter %d", index));
                }
            } else {
                // getId runs before the cast, so a value that is not an Entity fails with a
                // RestoException whose message names the value, and a bare Guid gets its own
                // message.
                Guid id = getId(value);
                CachedEntity cachedEntity = (CachedEntity) value;

                EntityManager em = RestoServiceLocator.get(EntityManager.class);
                // An entity the EntityManager does not contain is rejected before binding, so the
                // id of an unregistered entity never reaches the column.
                if (!em.contains(cachedEntity)) {
                    throw Exceptions.illegalState("Referenced entity is not persisted: %s", value);
                }

                byte[] bytes = Guid.toByteArray(id);
                st.setBytes(index, bytes);

                if ( LOG.isTraceEnabled() ) {
                    LOG.trace(String.format("binding %s to parameter %d", value, index));
                }
            }
        }
    };

    private static final DbSpecificTypeImpl POSTGRES = new DbSpecificTypeImpl() {
        private final DbVendor dbVendor = DbVendor.POSTGRES;

        @Override
        public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
            String columnName = GuidType.validateAlias(names[0]);

            Entity value = null;

            // The cast assumes the driver returns a UUID; wasNull then detects SQL NULL.
            UUID uuid = (UUID) rs.getObject(columnName);
            if (!rs.wasNull()) {
                Guid id = Guid.fromUUID(uuid);
                value = fromId(id, columnName, owner, () -> dbVendor.getQueryString(rs));
            }

            if ( LOG.isTraceEnabled() ) {
                if ( value == null ) {
                    LOG.trace(String.format("returning null as column: %s", columnName));
                } else {
                    LOG.trace(String.format("returning %s as column: %s", value, columnName));
                }
            }

            return value;
        }

        public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
            if ( value == null ) {
                st.setObject(index, null);

                if ( LOG.isTraceEnabled() ) {
                    LOG.trace(String.format("binding null to parameter %d", index));
                }
            } else {
                Guid id = getId(value);
                CachedEntity cachedEntity = (CachedEntity) value;

                EntityManager em = RestoServiceLocator.get(EntityManager.class);
                if (!em.contains(cachedEntity)) {
                    throw Exceptions.illegalState("Referenced entity is not persisted: %s", value);
                }

                st.setObject(index, id.toUUID());

                if ( LOG.isTraceEnabled() ) {
                    LOG.trace(String.format("binding %s to parameter %d", value, index));
                }
            }
        }
    };

    /**
     * Independent of GuidType's selection, so setDbVendor must be called on each class.
     */
    @Nullable private static DbSpecificTypeImpl dbSpecificTypeImpl = null;

    public static void setDbVendor(@NotNull DbVendor dbVendor) {
        switch (dbVendor) {
            case MSSQL -> dbSpecificTypeImpl = MSSQL;
            case POSTGRES -> dbSpecificTypeImpl = POSTGRES;
            default -> throw new IllegalStateException("Unknown db vendor: " + dbVendor);
        }
    }

    @NotNull
    public int[] sqlTypes() {
        return TYPES;
    }

    @NotNull
    public Class<?> returnedClass() {
        return RETURNED_CLASS;
    }

    /**
     * Equality uses the entities' own equals, and two nulls are equal, while hashCode is taken
     * from the id.
     */
    public boolean equals(Object x, Object y) throws HibernateException {
        return Objects.equals(x, y);
    }

    public int hashCode(Object x) throws HibernateException {
        // getId throws a RestoException for null or for a non-entity, so hashCode has no null
        // path.
        return getId(x).hashCode();
    }

    @Nullable
    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor sessionImplementor, Object owner)
            throws HibernateException, SQLException {
        // Fails with a NullPointerException reading "ReferenceEntityType not initialized" until
        // setDbVendor has been called.
        return Objects.requireNonNull(dbSpecificTypeImpl, () -> getClass().getSimpleName() + " not initialized")
                .nullSafeGet(rs, names, owner);
    }

    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor sessionImplementor)
            throws HibernateException, SQLException {
        Objects.requireNonNull(dbSpecificTypeImpl, () -> getClass().getSimpleName() + " not initialized")
                .nullSafeSet(st, value, index);
    }

    public Object deepCopy(Object value) throws HibernateException {
        return value;
    }

    public boolean isMutable() {
        return false;
    }

    public Serializable disassemble(Object value) throws HibernateException {
        // The cache entry is the id alone; the entity is looked up again when the entry is
        // reassembled.
        return getId(value);
    }

    @Nullable
    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        // Reassembly reuses fromId with no column alias and the empty SQL pair, so a missing
        // entity is logged or thrown just as on a read, with the column and query shown as null.
        return fromId((Guid)cached, null, owner, () -> NULL_SQL_PAIR);
    }

    public Object replace(Object original, Object target, Object owner) throws HibernateException {
        return original;
    }

    /**
     * A bare Guid gets its own message, which tells the caller to pass the entity; anything else,
     * null included, is reported as "Not an entity".
     */
    private static Guid getId(Object x) {
        if (!(x instanceof Entity entity)) {
            if (x instanceof Guid) {
                throw RestoException.format("You must pass an entity instead of Guid: %s", x);
            } else {
                throw RestoException.format("Not an entity: %s", x);
            }
        }

        return entity.getId();
    }

    @Nullable
    private static CachedEntity fromId(@NotNull Guid id, @Nullable String columnAlias, @Nullable Object owner, @NotNull SqlTextProvider sqlTextProvider) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        CachedEntity entity = em.get(CachedEntity.class, id);
        if (entity != null) {
            return entity;
        }

        Pair<String, Exception> pair = sqlTextProvider.getSql();
        String sql = pair.getFirst();
        Exception suppressed = pair.getSecond();

        String repeatKey = String.format(
                "%s.%s.%s",
                ReferenceEntityType.class.getSimpleName(),
                (owner == null) ? null : TypesUtil.getDataClass(owner).getSimpleName(),
                columnAlias);

        // This exception carries any suppressed query-text failure and is the object handed to
        // RepeatExceptionHolder, while restoException wraps it with the readable message.
        RestoException innerException = RestoException.format("Stub exception");
        if (suppressed != null) {
            innerException.addSuppressed(suppressed);
        }

        RestoException restoException = RestoException.wrap(innerException).format(
                "Entity with given id not found: %s, owner: %s[%s], column '%s' of query: %s",
                id, (owner == null) ? null : TypesUtil.getDataClass(owner).getSimpleName(), (owner instanceof Entity) ? ((Entity) owner).getId() : null,
                columnAlias, sql);

        // throwOnNotFound takes priority. Otherwise, when RepeatExceptionHolder reports the key as
        // seen again, only the message is logged; other cases log the full stack trace.
        if (throwOnNotFound) {
            throw restoException;
        } else if (RepeatExceptionHolder.INSTANCE.isOccurredAgain(repeatKey, innerException)) {
            LOG.warn(restoException.getMessage() + " (repeated}");
        } else {
            LOG.warn.stacktrace(restoException);
        }

        // The caller then sees the reference exactly as if the column were NULL.
        return null;
    }

    /**
     * Static, so it changes behaviour for every later read and assemble in the process.
     */
    public static void setThrowOnNotFound(boolean throwOnNotFound) {
        ReferenceEntityType.throwOnNotFound = throwOnNotFound;
    }

    /**
     * Lets callers defer building the query text: readers pass getQueryString of their result set,
     * and assemble passes NULL_SQL_PAIR.
     */
    private interface SqlTextProvider {
        @NotNull Pair<String, Exception> getSql();
    }
}
