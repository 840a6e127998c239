/*
 * Maps Guid values to and from a single database column in a way that depends on the database
 * vendor. setDbVendor picks one of two static strategy objects: MSSQL reads and writes raw bytes,
 * and POSTGRES reads and writes java.util.UUID objects. The public nullSafeGet and nullSafeSet
 * forward to whichever strategy was picked. That choice is static state shared by every instance,
 * CUSTOM_TYPE included, so setDbVendor must run before any row is read or bound. Guid values are
 * treated as immutable, so copying, caching and merging all pass the same object through.
 */
package resto.db.hibernate.type;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.Validate;
import org.hibernate.HibernateException;
import org.hibernate.annotations.common.util.StringHelper;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.type.CustomType;
import org.hibernate.type.Type;
import org.hibernate.usertype.UserType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.DbVendor;
import resto.db.Guid;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/** Hibernate-тип для {@link Guid}: в MSSQL хранится как двоичное значение, в PostgreSQL - как uuid.
 */
public class GuidType implements UserType {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public final static String TYPE = "resto.db.hibernate.type.GuidType";
    /**
     * BINARY is reported by sqlTypes for both vendors, but only the MSSQL branch passes it to
     * setNull.
     */
    private final static int SQL_TYPE = java.sql.Types.BINARY;
    private final static int[] TYPES = new int[] {SQL_TYPE};
    /**
     * Shared ready-made wrapper; because the strategy is static, it uses whatever setDbVendor last
     * selected.
     */
    public static final CustomType CUSTOM_TYPE = new CustomType(new GuidType());

    /**
     * Read once at class load from the trace level of the logger named after the package part of
     * Type's class name, so changing that level later does not switch tracing here on or off.
     */
    private static final boolean IS_VALUE_TRACING_ENABLED =
            RestoLogger.getLogger(StringHelper.qualifier(Type.class.getName())).isTraceEnabled();

    /**
     * MSSQL strategy: the column holds the Guid's byte form, read with getBytes and written with
     * setBytes.
     */
    private final static DbSpecificTypeImpl MSSQL = new DbSpecificTypeImpl() {
        private final DbVendor dbVendor = DbVendor.MSSQL;

        @Override
        public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
            // Only the first alias is used, matching the single column declared by sqlTypes; a
            // null or empty alias fails in validateAlias before the result set is touched.
            String columnAlias = validateAlias(names[0]);

            byte[] bytes = rs.getBytes(columnAlias);

            // getBytes returns null for SQL NULL, so this check stands in for a wasNull call.
            if (bytes == null) {
                if ( IS_VALUE_TRACING_ENABLED ) {
                    LOG.trace(String.format("Returning null as column %s", columnAlias));
                }

                return null;
            } else {
                Guid ret = Guid.fromByteArray(bytes);
                if ( IS_VALUE_TRACING_ENABLED ) {
                    LOG.trace(String.format("Returning %s as column %s", ret, columnAlias));
                }

                return ret;
            }
        }

        @Override
        public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
            if ( value == null ) {
                if ( IS_VALUE_TRACING_ENABLED ) {
                    LOG.debug.format("Binding null to parameter: %d", index);
                }

                st.setNull(index, SQL_TYPE);
            } else {
                if ( value instanceof Guid id ) {
                    byte[] bytes = Guid.toByteArray(id);

                    if ( IS_VALUE_TRACING_ENABLED ) {
                        LOG.trace.format("Binding %s to parameter: %d", id, index);
                    }

                    st.setBytes(index, bytes);
                } else {
                    // Any other type, for example a raw UUID or a String, is rejected with the
                    // query text attached rather than converted.
                    throw newGuidExpectedException(dbVendor, st, value, index);
                }
            }
        }
    };

    /**
     * POSTGRES strategy: the driver exchanges UUID objects, which are converted with
     * Guid.parseUUID on read and toUUID on write.
     */
    private final static DbSpecificTypeImpl POSTGRES = new DbSpecificTypeImpl() {
        private final DbVendor dbVendor = DbVendor.POSTGRES;

        @Override
        public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
            String columnAlias = validateAlias(names[0]);

            // The cast assumes the driver returns the column as a UUID; any other object type
            // fails here with ClassCastException.
            UUID uuid = (UUID) rs.getObject(columnAlias);

            if (uuid == null) {
                if ( IS_VALUE_TRACING_ENABLED ) {
                    LOG.trace(String.format("Returning null as column %s", columnAlias));
                }

                return null;
            } else {
                Guid ret = Guid.parseUUID(uuid);
                if ( IS_VALUE_TRACING_ENABLED) {
                    LOG.trace(String.format("Returning %s as column %s", ret, columnAlias));
                }

                return ret;
            }
        }

        @Override
        public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
            if (value == null) {
                if ( IS_VALUE_TRACING_ENABLED ) {
                    LOG.debug(String.format("Binding null to parameter: %s", index));
                }

                // Null is bound through setObject with an explicit type code, not with SQL_TYPE as
                // in the MSSQL branch.
                st.setObject(index, null, 1111);
            } else {
                if (value instanceof Guid id) {
                    if ( IS_VALUE_TRACING_ENABLED ) {
                        LOG.trace(String.format("Binding %s to parameter: %s", id, index));
                    }

                    st.setObject(index, id.toUUID());
                } else {
                    throw newGuidExpectedException(dbVendor, st, value, index);
                }
            }
        }
    };

    /**
     * Stays null until setDbVendor is called; being static, the last call wins for all instances.
     */
    @Nullable private static DbSpecificTypeImpl dbSpecificTypeImpl = null;

    /**
     * Throws IllegalStateException for any vendor other than these two; a repeated call replaces
     * the earlier choice for all later reads and writes.
     */
    public static void setDbVendor(@NotNull DbVendor dbVendor) {
        switch (dbVendor) {
            case MSSQL -> dbSpecificTypeImpl = MSSQL;
            case POSTGRES -> dbSpecificTypeImpl = POSTGRES;
            default -> throw new IllegalStateException("DB vendor not yet supported: " + dbVendor);
        }
    }

    /**
     * getQueryString yields a pair of query text and an exception raised while obtaining it. The
     * text goes into the message even when it is null, and the exception is kept as suppressed so
     * it is not lost.
     */
    private static @NotNull RestoException newGuidExpectedException(@NotNull DbVendor dbVendor, @NotNull PreparedStatement st, @NotNull Object value, int index) {
        Pair<String, Exception> sqlOrException = dbVendor.getQueryString(st);

        RestoException e = RestoException.format("Value of type Guid expected, but '%s' of type '%s' passed as parameter %d of query: %s",
                value, value.getClass(), index, sqlOrException.getFirst());

        if (sqlOrException.getSecond() != null) {
            e.addSuppressed(sqlOrException.getSecond());
        }

        return e;
    }

    @Override
    public @NotNull int[] sqlTypes() {
        return TYPES;
    }

    @Override
    public @NotNull Class returnedClass() {
        return Guid.class;
    }

    @Override
    public boolean equals(Object x, Object y) throws HibernateException {
        // Two nulls count as equal; otherwise the Guid's own equals decides.
        return x == y || (x != null && x.equals(y));
    }

    @Override
    public int hashCode(Object x) throws HibernateException {
        return x.hashCode();
    }

    @Nullable
    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor sessionImplementor, Object owner)
            throws HibernateException, SQLException {
        // Fails with a NullPointerException reading "GuidType not initialized" when setDbVendor
        // has not been called yet.
        return Objects.requireNonNull(dbSpecificTypeImpl, () -> getClass().getSimpleName() + " not initialized")
                .nullSafeGet(rs, names, owner);
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor sessionImplementor)
            throws HibernateException, SQLException {
        Objects.requireNonNull(dbSpecificTypeImpl, () -> getClass().getSimpleName() + " not initialized")
                .nullSafeSet(st, value, index);
    }

    @Override
    public Object deepCopy(Object value) throws HibernateException {
        // The same instance is returned because isMutable is false; Hibernate's snapshot and the
        // entity then share one immutable Guid.
        return value;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

    @Override
    public Serializable disassemble(Object value) throws HibernateException {
        // The cast requires a Guid, which is stored in the cache unchanged and handed back as is
        // by assemble.
        return (Guid) value;
    }

    @Override
    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        return cached;
    }

    @Override
    public Object replace(Object original, Object target, Object owner) throws HibernateException {
        return original;
    }

    /**
     * Also used by ReferenceEntityType. Commons Lang's Validate.notEmpty throws
     * NullPointerException for null and IllegalArgumentException for an empty string, and the
     * alias is returned so calls can be chained.
     */
    public static String validateAlias(String alias) {
        Validate.notEmpty(alias);
        return alias;
    }
}
