/*
 * A named value of a mapping strategy set in mapping-config.xml; MappingConfig merges the
 * properties of all strategies by id.
 */
package resto.transfer.settings;

public class MappingProperty {

    private String id;

    private String value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
