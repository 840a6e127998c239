/*
 * Hibernate UserType of int fields kept in a nullable INTEGER column: an SQL NULL reads as 0, so rows written
 * before the column was added (or by other writers) still load into a primitive field.
 */
package resto.db.hibernate.type;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * A null field is written as 0, so after a save and a reload a null and a 0 can no longer be told
 * apart.
 */
public class DefaultZeroIntegerType implements UserType {

    private static final int[] TYPES = new int[]{Types.INTEGER};

    @Override
    public int[] sqlTypes() {
        return TYPES;
    }

    @Override
    public Class<?> returnedClass() {
        return Integer.class;
    }

    @Override
    public boolean equals(Object x, Object y) throws HibernateException {
        // This comparison and hashCode handle null, so before a flush a null and a 0 still count
        // as different values.
        return Objects.equals(x, y);
    }

    @Override
    public int hashCode(Object x) throws HibernateException {
        return Objects.hashCode(x);
    }

    @Override
    public Object nullSafeGet(ResultSet resultSet, String[] names, SharedSessionContractImplementor session, Object owner)
            throws HibernateException, SQLException {
        // getInt gives 0 for an SQL NULL
        return resultSet.getInt(names[0]);
    }

    @Override
    public void nullSafeSet(PreparedStatement statement, Object value, int index, SharedSessionContractImplementor session)
            throws HibernateException, SQLException {
        // A null Integer is bound as 0 rather than as SQL NULL. A value that is not an Integer
        // fails the cast.
        statement.setInt(index, value == null ? 0 : (Integer) value);
    }

    /**
     * Integer is immutable, so the same object can serve as the snapshot Hibernate compares for
     * dirty checking.
     */
    @Override
    public Object deepCopy(Object value) throws HibernateException {
        return value;
    }

    @Override
    public boolean isMutable() {
        // Returning false lets Hibernate skip copying and treat values as never changed in place.
        return false;
    }

    @Override
    public Serializable disassemble(Object value) throws HibernateException {
        // The Integer itself is the second-level cache form, and assemble returns it unchanged.
        return (Integer) value;
    }

    @Override
    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        return cached;
    }

    @Override
    public Object replace(Object original, Object target, Object owner) throws HibernateException {
        // Merging needs no copy of an immutable value, so the detached value is used as it is.
        return original;
    }
}
