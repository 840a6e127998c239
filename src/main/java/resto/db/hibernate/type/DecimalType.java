/*
 * Hibernate UserType that maps a NUMERIC column to Decimal. It reads with getBigDecimal and
 * converts the result through Decimal.valueOf, and it writes through DecimalUtils.toBigDecimal.
 * Values are treated as immutable, so copying, caching and merging all hand back the same
 * instance. CUSTOM_TYPE is one shared CustomType around a stateless instance, and TYPE is this
 * class's fully qualified name, so mappings can refer to it by name.
 */
package resto.db.hibernate.type;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.type.CustomType;
import org.hibernate.usertype.UserType;
import org.jetbrains.annotations.NotNull;

import resto.utils.DecimalUtils;
import resto.utils.math.Decimal;

@SuppressWarnings({"unchecked", "rawtypes"})
public class DecimalType implements UserType {

  public static final String TYPE = "resto.db.hibernate.type.DecimalType";
  private static final int[] TYPES = new int[] {Types.NUMERIC};
  public static final CustomType CUSTOM_TYPE = new CustomType(new DecimalType());

  @Override
  @NotNull
  public int[] sqlTypes() {
    return TYPES;
  }

  @Override
  @NotNull
  public Class returnedClass() {
    return Decimal.class;
  }

  @Override
  public boolean equals(Object x, Object y) throws HibernateException {
    // Guava's Objects.equal treats two nulls as equal and calls equals otherwise.
    return Objects.equal(x, y);
  }

  @Override
  public int hashCode(Object x) throws HibernateException {
    return x.hashCode();
  }

  @Override
  public Object nullSafeGet(ResultSet resultSet, String[] names, SharedSessionContractImplementor sessionImplementor, Object owner) throws HibernateException, SQLException {
    // For an SQL NULL, getBigDecimal returns null, so what is loaded is whatever Decimal.valueOf
    // gives for null.
    return Decimal.valueOf(resultSet.getBigDecimal(names[0]));
  }

  @Override
  public void nullSafeSet(PreparedStatement preparedStatement, Object value, int index, SharedSessionContractImplementor sessionImplementor) throws HibernateException, SQLException {
    // The cast makes any non-Decimal value fail with a ClassCastException before anything is
    // bound.
    preparedStatement.setBigDecimal(index, DecimalUtils.toBigDecimal((Decimal)value));
  }

  @Override
  public Object deepCopy(Object value) throws HibernateException {
    // immutable, return the same
    return value;
  }

  @Override
  public boolean isMutable() {
    // immutable
    return false;
  }

  @Override
  public Serializable disassemble(Object value) throws HibernateException {
    // The return compiles without an explicit Serializable cast only because Decimal is
    // Serializable, so the value itself is cached.
    return (Decimal) value;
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
