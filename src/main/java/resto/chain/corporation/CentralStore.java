/*
 * The chain's central store (warehouse) department.
 */
package resto.chain.corporation;

import javax.xml.bind.annotation.XmlRootElement;

import resto.db.DataClass;
import resto.db.Guid;
import resto.localization.LocalizedMessages;

/**
 * Центральный склад.
 */
@DataClass
@XmlRootElement
public class CentralStore extends DepartmentEntity {

    /**
     * Protected no-argument constructor, reachable from subclasses, this package or by reflection.
     */
    protected CentralStore() {
    }

    public CentralStore(Guid id, String name, CorporatedEntity parent) {
        super(id, name, parent);
    }

    public CentralStore(Guid id, LocalizedMessages resourceId, CorporatedEntity parent) {
        super(id, resourceId, parent);
    }

    /**
     * Empty overrides: after saving or updating a central store nothing runs here, and the
     * parent's hooks are not called.
     */
    @Override
    public void onAfterSaved() {
    }

    @Override
    public void onAfterUpdated() {
    }
}
