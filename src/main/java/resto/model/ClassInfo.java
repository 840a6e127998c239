/*
 * One class of the class model: its name inside its package (Outer.Inner for a nested class), the
 * package, the classes and interfaces it inherits and its own persisted fields.
 */
package resto.model;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ClassInfo extends AbstractInfo {

    private String packageName;

    @NotNull
    private List<String> inheritedClasses = new ArrayList<>();

    @NotNull
    private List<FieldInfo> fields = new ArrayList<>();

    protected ClassInfo() {
    }

    public ClassInfo(String name, String packageName, @NotNull List<String> inheritedClasses, @NotNull List<FieldInfo> fields) {
        super(name);
        this.packageName = packageName;
        this.inheritedClasses = inheritedClasses;
        this.fields = fields;
    }

    public String getPackageName() {
        return packageName;
    }

    @NotNull
    public List<String> getInheritedClasses() {
        return inheritedClasses;
    }

    @NotNull
    public List<FieldInfo> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return "class " + packageName + "." + getName();
    }
}
