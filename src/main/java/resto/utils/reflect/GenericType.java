/*
 * Resolves a reflective Type to a raw class and, when the type is parameterized, its
 * ParameterizedType, keeping one cached instance per Type. The constructor keeps replacing
 * wildcards and type variables with their single upper bound until it reaches a Class or a
 * ParameterizedType. Along the way it records the name of the first type variable it passes.
 * Callers get instances only through of(), then read the raw class, the type arguments and the
 * variable name.
 */
package resto.utils.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;

public class GenericType {
    /**
     * Cache of resolved instances keyed by Type; nothing in this class removes entries.
     */
    private static final ConcurrentMap<Type, GenericType> TYPES = new ConcurrentHashMap<>();
    public static final Type[] NO_TYPES_ARRAY = new Type[0];

    private String typeVariableName;
    private final Class<?> cls;
    private final ParameterizedType ptype;

    private GenericType(@NotNull Type type) {
        Type _type = type;
        // Example: '? extends List<T>' unwraps to List<T> and returns with cls List, while 'T
        // extends Number' records 'T', reaches Number and leaves ptype null.
        while(true) {
            if (_type instanceof WildcardType) {
                Type upName[] = ((WildcardType)_type).getUpperBounds();
                Type downName[] = ((WildcardType)_type).getLowerBounds();
                // Only upper-bounded wildcards are accepted; an unbounded '?' reports Object as
                // its upper bound and so resolves to Object.
                if (downName.length > 0)
                    throw RestoException.format("Cannot convert wildcard type with lower bounds: %s", _type);
                if ((upName == null) || (upName.length == 0))
                    throw RestoException.format("Cannot convert wildcard type without upper bounds: %s", _type);
                if (upName.length > 1)
                    throw RestoException.format("Cannot convert wildcard type with multiple upper bounds: %s", _type);
                _type = upName[0];
            } else if (_type instanceof ParameterizedType) {
                ptype = (ParameterizedType) _type;
                cls = (Class)ptype.getRawType();
                return;
            } else if (_type instanceof Class) {
                break;
            } else if (_type instanceof TypeVariable) {
                // A variable bounded by another variable, such as 'T extends U', reaches this
                // branch twice and fails here.
                if (typeVariableName != null)
                    throw RestoException.format("More than one type variable name for %s: %s and %s", _type, typeVariableName, ((TypeVariable) _type).getName());
                typeVariableName = ((TypeVariable) _type).getName();
                // we correctly process only variables with single bound
                Type bounds[] = ((TypeVariable) _type).getBounds();
                // A variable declared without a bound reports Object; intersection bounds like 'T
                // extends A & B' are rejected.
                if (bounds.length != 1)
                    throw RestoException.format("Cannot determine type variable bounds for %s", _type);
                _type = bounds[0];
            } else {
                throw RestoException.format("Unsupported field type %s(%s)", _type, _type.getClass());
            }
        }
        cls = (Class)_type;
        ptype = null;
    }

    public static @NotNull GenericType of(Type type) {
        GenericType type2 = TYPES.get(type);
        // Two threads can both miss and build an instance; putIfAbsent keeps the first one stored
        // and both callers return that one.
        if (type2 == null) {
            GenericType ret = new GenericType(type);
            type2 = TYPES.putIfAbsent(type, ret);
            if (type2 == null)
                type2 =ret;
        }
        return type2;
    }

    public @Nullable String getTypeVariableName() {
        return typeVariableName;
    }

    public Class getRawType() {
        return cls;
    }

    public @Nullable ParameterizedType getParameterizedType() {
        return ptype;
    }

    public @NotNull Type[] getActualTypeArguments() {
        // Plain classes have no type arguments, so the shared empty array is returned instead of
        // null.
        return ((ptype == null) ? NO_TYPES_ARRAY : ptype.getActualTypeArguments());
    }
}
