package resto.db.hibernate.type;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.type.CustomType;
import org.hibernate.usertype.UserType;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.Guid;

/**
 * Hibernate UserType for a single BLOB column. It reads values with getBytes and writes them with
 * setBytes, or with setNull for null. Any value that is not a byte[] is rejected with a
 * RestoException. CUSTOM_TYPE is one shared CustomType around an instance that keeps no state, and
 * TYPE is this class's fully qualified name, so mappings can refer to it by name.
 */
public class BinaryType implements UserType {

    /**
     * The same code is used by sqlTypes and for the setNull binding, so both always agree.
     */
    private static final int SQL_TYPE = Types.BLOB;
    public static final String TYPE = "resto.db.hibernate.type.BinaryType";
    private static final int[] TYPES = new int[] {SQL_TYPE};
    public static final CustomType CUSTOM_TYPE = new CustomType(new BinaryType());

    @Override
    public int[] sqlTypes() {
        return TYPES;
    }

    @Override
    public Class returnedClass() {
        return byte[].class;
    }

    @Override
    public boolean equals(Object x, Object y) throws HibernateException {
        // Wraps each value in a one-element array, so Arrays.deepEquals compares byte[] contents
        // rather than references. Two equal arrays, or two nulls, compare as equal.
        return Arrays.deepEquals(ArrayUtils.toArray(x), ArrayUtils.toArray(y));
    }

    @Override
    public int hashCode(Object x) throws HibernateException {
        return Arrays.deepHashCode(ArrayUtils.toArray(x));
    }

    @Override
    @Nullable
    public Object nullSafeGet(ResultSet resultSet, String[] names, SharedSessionContractImplementor sessionImplementor, Object owner) throws HibernateException, SQLException {
        // A missing result set or column list gives null instead of an exception. For an SQL NULL,
        // getBytes itself returns null.
        if (resultSet == null || names == null) {
            return null;
        }
        return resultSet.getBytes(names[0]);
    }

    @Override
    public void nullSafeSet(PreparedStatement preparedStatement, Object value, int index, SharedSessionContractImplementor sessionImplementor) throws HibernateException, SQLException {
        if (value == null) {
            preparedStatement.setNull(index, SQL_TYPE);
            return;
        }
        // A value of any other type, for example a String, fails with a RestoException that names
        // its class and value.
        if (!(value instanceof byte[])) {
            throw RestoException.format("Illegal value type, %s: %s", value.getClass(), value);
        }
        byte[] bytes = (byte[]) value;
        preparedStatement.setBytes(index, bytes);
    }

    @Override
    public Object deepCopy(Object value) throws HibernateException {
        return value instanceof byte[] ? ((byte[]) value).clone() : value;
    }

    @Override
    public boolean isMutable() {
    /* Mutable */
        return true;
    }

    @Override
    public Serializable disassemble(Object value) throws HibernateException {
        // The cast makes any value that is not a byte[] fail with a ClassCastException. A byte[]
        // is already Serializable, so it is cached as it is.
        return (byte[]) value;
    }

    @Override
    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        return cached;
    }

    @Override
    public Object replace(Object original, Object target, Object owner) throws HibernateException {
        return original;
    }

}
