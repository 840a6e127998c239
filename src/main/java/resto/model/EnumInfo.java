/*
 * An enum of the class model: a class with its constants' names in declaration order.
 */
package resto.model;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class EnumInfo extends ClassInfo {

    @NotNull
    private List<String> values = new ArrayList<>();

    protected EnumInfo() {
    }

    public EnumInfo(String name, String packageName, @NotNull List<String> inheritedClasses, @NotNull List<String> values) {
        super(name, packageName, inheritedClasses, new ArrayList<>());
        this.values = values;
    }

    @NotNull
    public List<String> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return "enum " + getPackageName() + "." + getName() + " " + values;
    }
}
