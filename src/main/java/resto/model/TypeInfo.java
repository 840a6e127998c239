/*
 * The declared type of a field: the type name (the canonical class name, "[]" for arrays, or a
 * type variable's name) and, for a generic type, its type arguments.
 */
package resto.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class TypeInfo extends AbstractInfo {

    @NotNull
    private List<TypeInfo> typeArguments = new ArrayList<>();

    protected TypeInfo() {
    }

    public TypeInfo(String name, @NotNull List<TypeInfo> typeArguments) {
        super(name);
        this.typeArguments = typeArguments;
    }

    @NotNull
    public List<TypeInfo> getTypeArguments() {
        return Collections.unmodifiableList(typeArguments);
    }

    /**
     * The names of this type and of all its type arguments, at any depth.
     */
    public Set<String> collectTypeNames() {
        Set<String> result = new HashSet<>();
        result.add(getName());
        for (TypeInfo argument : typeArguments) {
            result.addAll(argument.collectTypeNames());
        }
        return result;
    }

    @Override
    public String toString() {
        if (typeArguments.isEmpty()) {
            return getName();
        }
        return getName() + typeArguments.stream().map(TypeInfo::toString).collect(Collectors.joining(", ", "<", ">"));
    }
}
