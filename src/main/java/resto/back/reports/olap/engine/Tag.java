/*
 * A tag of report fields, a bean of the OLAP config. The report columns show the localized name
 * of each tag of their strategies ("OlapTag_" + id).
 */
package resto.back.reports.olap.engine;

public class Tag {
    private String id;

    public Tag() {
    }

    public Tag(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
