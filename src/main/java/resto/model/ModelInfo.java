/*
 * The server class model: the classes of the classes registry with their persisted fields. It is
 * written to XML by ModelXmlWriter and compared with a saved one by ModelValidator.
 */
package resto.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ModelInfo extends AbstractInfo {

    private static final String MODEL_NAME = "model";

    @NotNull
    private List<ClassInfo> classes = new ArrayList<>();

    protected ModelInfo() {
        super(MODEL_NAME);
    }

    public ModelInfo(@NotNull List<ClassInfo> classes) {
        super(MODEL_NAME);
        this.classes = classes;
    }

    @NotNull
    public List<ClassInfo> getClasses() {
        return classes;
    }

    public void setClasses(@NotNull List<ClassInfo> classes) {
        this.classes = classes;
    }

    /**
     * Sorts the classes and the fields of each class by name, in place, so that the written model
     * does not depend on the order the classes were found in.
     */
    public void sortByName() {
        Collections.sort(classes);
        for (ClassInfo classInfo : classes) {
            Collections.sort(classInfo.getFields());
        }
    }

    @Override
    public String toString() {
        return "model of " + classes.size() + " classes";
    }
}
