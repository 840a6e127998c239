/*
 * Abstract Hibernate UserType that stores enum constants in a CHAR column, using each constant's
 * getEnumDbString as its id. The constructor builds an id-to-constant map once and checks every id
 * against the maximum length and for duplicates. Reading trims the column value and looks it up
 * with fromId. Ids that are not in the map go to getDefaultValue, which throws unless a subclass
 * overrides it. The same id serves as the cached form, the SQL literal and the XML form, so all of
 * them go back through fromId.
 */
package resto.db.hibernate.type;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.EnhancedUserType;
import org.hibernate.usertype.UserType;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

/**
 * User-defined object-to-String bidirectional mapping
 */
public abstract class EnumStringMapping<T extends Enum<T> & WithEnumDbString> implements UserType, EnhancedUserType {

  private static final RestoLogger LOG = RestoLogger.getLogger();

  private static final int[] TYPES = new int[] {Types.CHAR};

  private final Class<T> returnedClass;
  /**
   * Filled only in the constructor. It holds every constant of the enum, keyed by its id.
   */
  private final Map<String, T> idToValue;

  /**
   * @throws NullPointerException if some id is null
   */
  protected EnumStringMapping(Class<T> returnedClass, int maxLength) {
    this.returnedClass = returnedClass;
    this.idToValue = new HashMap<String, T>();
    // A constant whose id is null fails here with a NullPointerException from id.length().
    for (T value : returnedClass.getEnumConstants()) {
      final String id = getId(value);
      // With maxLength 3, an id "ABCD" fails when the mapping is constructed, rather than when a
      // value is first written.
      if (id.length() > maxLength) {
        throw RestoException.format("Id is longer than maximum allowed length, %s: %s.%s", maxLength, returnedClass.getSimpleName(), value.name());
      }
      // put returns the constant already stored under the same id, so a non-null result means two
      // constants share that id.
      final T oldValue = idToValue.put(id, value);
      if (oldValue != null) {
        throw RestoException.format("Duplicate id's in enum %s: %s and %s both have id: %s", returnedClass.getName(), oldValue, value, id);
      }
    }
  }

  public final String getId(T x) {
    return x.getEnumDbString();
  }

  @Override
  public int[] sqlTypes() {
    return TYPES;
  }

  @Override
  @SuppressWarnings("rawtypes")
  public Class returnedClass() {
    return returnedClass;
  }

  @Override
  public boolean equals(Object x, Object y) throws HibernateException {
    // Reference comparison is enough, because each enum constant exists only once.
    return x == y;
  }

  @Override
  public int hashCode(Object x) throws HibernateException {
    return x.hashCode();
  }

  @Override
  @Nullable
  public Object nullSafeGet(ResultSet resultSet, String[] names, SharedSessionContractImplementor sessionImplementor, Object owner) throws HibernateException, SQLException {
    final String id = resultSet.getString(names[0]);
    // wasNull has to be checked after getString, because it reports on the last column read.
    if (resultSet.wasNull()) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("returning null as column: " + names[0]);
      }
      return null;
    }
    // CHAR columns are padded with spaces, so "A" stored in CHAR(3) reads back as "A  ". Trimming
    // it gives "A", which matches the map key.
    Object o = fromId(id.trim());
    if (LOG.isTraceEnabled()) {
      LOG.trace("returning '" + o + "' as column: " + names[0]);
    }
    return fromId(id.trim());
  }

  @Override
  public void nullSafeSet(PreparedStatement preparedStatement, Object value, int index, SharedSessionContractImplementor sessionImplementor) throws HibernateException, SQLException {
    if (value == null) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("binding null to parameter: " + index);
      }
      // Binds a typed NULL with the CHAR code from sqlTypes.
      preparedStatement.setNull(index, sqlTypes()[0]);
    } else {
      // The unchecked cast means a value that is not a constant of this enum fails with a
      // ClassCastException.
      final String id = getId((T) value);
      if (LOG.isTraceEnabled()) {
        LOG.trace("binding '" + id + "' to parameter: " + index);
      }
      preparedStatement.setString(index, id);
    }
  }

  @Override
  public Object deepCopy(Object value) throws HibernateException {
    return value;
  }

  @Override
  public boolean isMutable() {
    return false;
  }

  @Override
  public Serializable disassemble(Object value) throws HibernateException {
    // The cached form is the id string, and assemble maps it back through fromId. Unlike a read
    // from the database, it is not trimmed.
    return getId((T) value);
  }

  @Override
  public Object assemble(Serializable cached, Object owner) throws HibernateException {
    return fromId((String) cached);
  }

  @Override
  public Object replace(Object original, Object target, Object owner) throws HibernateException {
    return original;
  }

  @Override
  public String objectToSQLString(Object value) {
    // Writes the id as a quoted SQL literal, so the id AB becomes 'AB'.
    return "'" + getId((T) value) + "'";
  }

  @Override
  public String toXMLString(Object value) {
    return getId((T) value);
  }

  @Override
  public Object fromXMLString(String xmlValue) {
    return fromId(xmlValue);
  }

  public T fromId(String id) {
    // The lookup is an exact, case-sensitive match on the id. Any id not in the map goes to
    // getDefaultValue.
    final T value = idToValue.get(id);
    if (value != null) {
      return value;
    }
    return getDefaultValue(id);
  }

  /**
   * Override this method to adjust backward compatibility.
   * @param id of the undefined value
   * @return default value of this enum to use when the given id was not found
   * @throws IllegalArgumentException by default, always
   */
  protected T getDefaultValue(String id) {
    // By default every unknown id fails with an IllegalArgumentException. A subclass can return a
    // fixed constant here to accept ids that no current constant has.
    throw Exceptions.illegalArgument("Undefined %s: %s", returnedClass.getSimpleName(), id);
  }

}
