/*
 * A production department (kitchen factory) of the chain; like a Department it may use assembly charts.
 */
package resto.chain.corporation;

import javax.xml.bind.annotation.XmlRootElement;

import resto.db.DataClass;
import resto.db.Guid;
import resto.localization.LocalizedMessages;

/**
 * Производство.
 */
@DataClass
@XmlRootElement
public class Manufacture extends DepartmentEntity {

    protected Manufacture() {
    }

    public Manufacture(Guid id, String name, CorporatedEntity parent) {
        super(id, name, parent);
    }

    public Manufacture(Guid id, LocalizedMessages resourceId, CorporatedEntity parent) {
        super(id, resourceId, parent);
    }

    @Override
    public void onAfterSaved() {
    }

    @Override
    public void onAfterUpdated() {
    }
}
