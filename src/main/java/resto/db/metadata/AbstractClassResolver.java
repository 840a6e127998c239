/*
 * Maps names to classes and classes back to names for a class set supplied by the subclass.
 * initClassToNameMapping registers every class under its full name, and top-level classes also
 * under their simple name and any @OldName alias. forName and forNameNonStrict look names up in
 * that map. For dotted names they fall back to Class.forName and cache the result. getName returns
 * the simple name for top-level classes and the full name otherwise.
 */
package resto.db.metadata;

import com.google.common.collect.MapMaker;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.OldName;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис для резолва имени класса по строке и для получения строки для класса.
 */
public abstract class AbstractClassResolver implements ClassResolver {
  private static final RestoLogger LOG = RestoLogger.getLogger();

  /**
   * Класс -> "простое" имя класса (только для классов верхнего уровня).
   */
  private final Map<Class<?>, String> classToName = new HashMap<>();

  /**
   * Concurrent because lookups add Class.forName results to it.
   */
  private final ConcurrentMap<String, Class<?>> nameToClass = new MapMaker().makeMap();

  protected abstract Set<Class<?>> getClasses();

  /**
   * Инициализация соответствия "простое имя класса -> класс"
   */
  protected void initClassToNameMapping(@NotNull Set<Class<?>> classes) {
    LOG.debug.format("Initializing class resolver. Known classes (%d): %s",
        classes.size(), classes);
    for (Class<?> clazz : classes) {
      putClassName(clazz, clazz.getName());
      // Простые имена регистрируются только для классов, не вложенных в другие классы
      if (clazz.getEnclosingClass() == null) {
        // Регистрация имени класса без пакетов.
        String name = clazz.getSimpleName();
        classToName.put(clazz, name);
        putClassName(clazz, name);
        if (clazz.isAnnotationPresent(OldName.class)) {
          String oldName = clazz.getAnnotation(OldName.class).value();
          // An old name equal to the current one is rejected. A clash with another class's name
          // fails in putClassName instead.
          if (oldName.equals(name)) {
            throw RestoException.format("Old name must be different than new name for %s", clazz);
          }
          putClassName(clazz, oldName);
        }
      }
    }
  }

  private void putClassName(Class<?> clazz, String name) {
    // Registering the same class twice under one name is accepted, for example a class in the
    // default package, whose full and simple names coincide.
    Class<?> prevClass = nameToClass.put(name, clazz);
    if (prevClass != null && prevClass != clazz) {
      throw RestoException.format("Duplicate data classes simple names: %s and %s", prevClass.getName(), clazz.getName());
    }
  }

  @Override
  @NotNull
  public <T> Class<T> forName(final String className) {
    Class<?> hresult = forName(className, true);
    if (hresult == null) {
      throw Exceptions.illegalArgument();
    }
    return (Class<T>) hresult;
  }

  @Override
  @Nullable
  public Class<?> forNameNonStrict(final String className) {
    return forName(className, false);
  }

  @Nullable
  private Class<?> forName(final String className, boolean strict) {
    Class<?> clazz = nameToClass.get(className);
    if (clazz != null) {
      return clazz;
    }

    // Only names with a dot after the first character reach Class.forName. An unregistered "Order"
    // fails, while "a.b.Order" is loaded and cached. putIfAbsent keeps whichever entry was stored
    // first.
    if (className.indexOf('.') > 0) {
      try {
        clazz = Class.forName(className);
        nameToClass.putIfAbsent(className, clazz);
        return clazz;
      } catch (ClassNotFoundException e) {
        if (strict) {
          throw classNotFoundException(className, e);
        }
      }
    } else if (strict) {
      throw classNotFoundException(className, null);
    }

    return null;
  }

  private IllegalArgumentException classNotFoundException(String className, ClassNotFoundException e) {
    // The counts show how many classes were known and registered when the lookup failed.
    String msg = String.format("Class not found: %s, known classes %d, classToName %d, nameToClass %d", className, getClasses().size(), classToName.size(), nameToClass.size());
    return Exceptions.illegalArgument(e, msg);
  }

  @Override
  public boolean isKnownClass(String className) {
    // Uses the non-strict lookup, so unknown names give false instead of an exception. A dotted
    // name that loads is cached as a side effect.
    return forName(className, false) != null;
  }

  @Override
  public String getName(Class<?> clazz) {
    String name = classToName.get(clazz);
    return name == null ? clazz.getName() : name;
  }
}
