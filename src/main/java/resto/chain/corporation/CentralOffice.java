/*
 * The chain's central office, a department that neither sells nor produces.
 */
package resto.chain.corporation;

import javax.xml.bind.annotation.XmlRootElement;

import resto.db.DataClass;
import resto.db.Guid;
import resto.localization.LocalizedMessages;

/**
 * Центральный офис.
 */
@DataClass
@XmlRootElement
public class CentralOffice extends DepartmentEntity {

    /**
     * Protected no-argument constructor, callable only from subclasses, this package or by
     * reflection.
     */
    protected CentralOffice() {
    }

    public CentralOffice(Guid id, String name, CorporatedEntity parent) {
        super(id, name, parent);
    }

    public CentralOffice(Guid id, LocalizedMessages resourceId, CorporatedEntity parent) {
        super(id, resourceId, parent);
    }

    /**
     * Both hooks have empty bodies, so saving or updating a central office runs no code here and
     * does not call the parent's versions.
     */
    @Override
    public void onAfterSaved() {
    }

    @Override
    public void onAfterUpdated() {
    }
}
