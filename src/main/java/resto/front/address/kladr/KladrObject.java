/*
 * A city or street of the KLADR address classifier as its web API returns it: the classifier id,
 * the name, the full and short object type (for example "Улица" and "ул") and the name of the
 * parent object. Filled by Gson from the API's JSON; two objects are equal when their ids are.
 */
package resto.front.address.kladr;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

@DataClass
public class KladrObject {

    private String id;
    private String name;
    @Nullable
    private String type;
    @Nullable
    private String typeShort;
    @Nullable
    private String parentName;

    protected KladrObject() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getType() {
        return type;
    }

    public void setType(@Nullable String type) {
        this.type = type;
    }

    @Nullable
    public String getTypeShort() {
        return typeShort;
    }

    @Nullable
    public String getParentName() {
        return parentName;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof KladrObject && Objects.equals(id, ((KladrObject) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "KladrObject{" + id + ", " + type + " " + name + "}";
    }
}
