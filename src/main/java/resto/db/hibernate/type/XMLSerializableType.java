/*
 * Maps one CLOB column to an arbitrary Java object by storing it as XML text and parsing it back
 * through XMLConverter. Hibernate must call setParameterValues first, because it resolves the
 * mapped field's generic type and builds the default-value factory that every later conversion
 * uses. Reads go from nullSafeGet or assemble to fromXML, and writes go from nullSafeSet or
 * disassemble to toXML, so the second-level cache holds the same XML string as the column. deepCopy
 * gives Hibernate's snapshot a copy of its own, so changes made in place are found dirty; values are
 * never merged: replace hands back the object it is given.
 */
package resto.db.hibernate.type;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Properties;
import java.util.function.Supplier;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.ParameterizedType;
import org.hibernate.usertype.UserType;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.InputSource;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntitiesCutoffStrategies;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.UpdatableConversionContext;
import resto.db.XMLConverter;
import resto.db.metadata.ClassResolver;
import resto.utils.collect.IdentityHashSet;
import resto.utils.reflect.ReflectionUtil;

/**
 * Обертка для сериализации любых объектов в XML-поле базы данных.
 */
public class XMLSerializableType implements UserType, ParameterizedType {
  public static final String TYPE = "resto.db.hibernate.type.XMLSerializableType";

  public static final String PARAM_CLASS_NAME = "className";
  public static final String PARAM_FIELD_NAME = "fieldName";
  public static final String PARAM_DEFAULT_XML = "defaultXml";

  /**
   * Default XML used for collection fields when no defaultXml parameter is given; a column holding
   * exactly this text becomes a new instance from the factory and is not parsed.
   */
  public static final String VALUE_DEFAULT_XML_COLLECTION_OR_MAP = "<r></r>";

  private static final int SQL_TYPE = Types.CLOB;
  private static final int[] TYPES = new int[] {SQL_TYPE};

  /**
   * Declared generic type of the mapped field. It stays Object until setParameterValues runs, and
   * both serialize and deserialize are driven by it.
   */
  private Type type = Object.class;
  /**
   * When stored text equals this string, fromXML skips parsing. While it is null the shortcut is
   * never taken, because null text already returns null.
   */
  private String defaultXml = null;
  private Supplier<Object> defaultValueFactory = () -> null;

  public Type getType() {
    return type;
  }

  /**
   * className and fieldName are both required. The class is resolved through ClassResolver, so
   * registered simple names work as well as full names. The field must be declared on that class
   * itself, because getDeclaredField does not see inherited fields.
   */
  @Override
  public void setParameterValues(Properties parameters) {
    if (parameters == null) {
      throw RestoException.format("Parameters for %s must be set", XMLSerializableType.class);
    }

    String className = parameters.getProperty(PARAM_CLASS_NAME);
    if (className == null) {
      throw RestoException.format("Parameter %s for %s must be set", PARAM_CLASS_NAME, XMLSerializableType.class);
    }

    String fieldName = parameters.getProperty(PARAM_FIELD_NAME);

    if (fieldName == null) {
      throw RestoException.format("Parameter %s for %s must be set", PARAM_FIELD_NAME, XMLSerializableType.class);
    }

    Class<?> cls = RestoServiceLocator.get(ClassResolver.class).forName(className);
    try {
      Field field = cls.getDeclaredField(fieldName);
      // getGenericType keeps type arguments, for example List<Foo> rather than List, so the
      // converter can see the element type.
      type = field.getGenericType();
    } catch (NoSuchFieldException e) {
      throw RestoException.wrap(e)
          .format("Field '%s' not found in %s", fieldName, cls);
    }

    defaultXml = parameters.getProperty(PARAM_DEFAULT_XML);

    try {
      // The cast to Class throws ClassCastException for a type variable or wildcard field type,
      // and the catch below turns that into a RestoException naming the field.
      Class fieldClass = type instanceof java.lang.reflect.ParameterizedType
          ? (Class) ((java.lang.reflect.ParameterizedType) type).getRawType()  // класс из параметризованного типа
          : (Class) type;                                                      // класс объекта
      Class normalizedFieldClass = ReflectionUtil.normalizeClass(fieldClass);
      // The lambda creates a new instance on every call, so values read from the default XML are
      // never shared between entities.
      defaultValueFactory = () -> ReflectionUtil.createInstance(normalizedFieldClass);

      // This applies only when no explicit default is set: for a List<Foo> field, a column
      // containing "<r></r>" then yields a new collection without running the converter.
      if (defaultXml == null && ReflectionUtil.isCollection(normalizedFieldClass)) {
        defaultXml = VALUE_DEFAULT_XML_COLLECTION_OR_MAP;
      }
    } catch (RuntimeException e) {
      throw new RestoException(
          String.format("Cannot set up deserialization bypass for %s.%s = \"%s\"", className, fieldName, defaultXml), e);
    }
  }

  @Nullable
  public Object fromXML(String xml) {
    if (xml == null) {
      return null;
    }

    if (xml.equals(defaultXml)) {
      return defaultValueFactory.get();
    }

    XMLConverter<CachedEntity, Guid> xmlConverter = XMLConverter.INSTANCE;
    Object value = xmlConverter.deserialize(getType(), new InputSource(new StringReader(xml)),
        new HashMap<Guid, CachedEntity>(),
        UpdatableConversionContext.newInstance(RestoServiceLocator.get(EntityManager.class)),
        EntitiesCutoffStrategies.getByValueCachedEntityStrategy());
    xmlConverter.fixUndefinedEntities(value,
        UpdatableConversionContext.newInstance(RestoServiceLocator.get(EntityManager.class)),
        EntitiesCutoffStrategies.getByValueCachedEntityStrategy(),
        new IdentityHashSet<>());
    return value;
  }

  @Nullable
  private String toXML(Object value) {
    if (value == null) {
      return null;
    }

    StringWriter writer = new StringWriter();
    XMLConverter.INSTANCE.serialize(writer, getType(), value);
    return writer.toString();
  }

  @Override
  public int[] sqlTypes() {
    return TYPES;
  }

  @Override
  public Class<?> returnedClass() {
    return Object.class;
  }

  @Override
  public boolean equals(Object x, Object y) throws HibernateException {
    // Uses Guava's null-tolerant equality, so two nulls are equal and null never equals a value;
    // values whose class has no equals of its own are equal when they give the same XML.
    return Objects.equal(x, y) || Objects.equal(toXML(x), toXML(y));
  }

  @Override
  public int hashCode(Object x) throws HibernateException {
    // Hashes the value itself, so values that their own equals reports equal get the same hash;
    // values equal only by their XML may hash apart.
    return Objects.hashCode(x);
  }

  @Override
  @Nullable
  public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor sessionImplementor, Object owner) throws HibernateException, SQLException {
    try {
      // Only the first column name is read, matching the single CLOB in sqlTypes. Any failure,
      // including parse errors, is wrapped together with the owning entity.
      String xml = rs.getString(names[0]);
      return fromXML(xml);
    } catch (Exception e) {
      throw CustomTypeHelper.wrapLoadingException(e, owner);
    }
  }

  @Override
  public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor sessionImplementor)
    throws HibernateException, SQLException {
    String xml = toXML(value);
    // The XML is bound as a string even though the declared SQL type is CLOB.
    st.setString(index, xml);
  }

  @Override
  public Object deepCopy(Object value) throws HibernateException {
    // A deep copy, so a change made in place to the entity's value is not made to Hibernate's
    // snapshot as well.
    return XMLConverter.INSTANCE.deepClone(value, false);
  }

  @Override
  public boolean isMutable() {
    return true;
  }

  @Override
  @Nullable
  public Serializable disassemble(Object value) throws HibernateException {
    // Cache entries are the XML string, so each assemble parses the string again and builds a new
    // object graph.
    return toXML(value);
  }

  @Override
  @Nullable
  public Object assemble(Serializable cached, Object owner) throws HibernateException {
    try {
      return fromXML((String) cached);
    } catch (Exception e) {
      throw CustomTypeHelper.wrapLoadingException(e, owner);
    }
  }

  @Override
  public Object replace(Object original, Object target, Object owner) throws HibernateException {
    // A merge puts the given original object itself into the target rather than a copy.
    return original;
  }
}
