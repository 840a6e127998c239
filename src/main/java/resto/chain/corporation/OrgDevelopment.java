/*
 * A level of the corporate hierarchy that groups departments for organizational development; it
 * holds nothing beyond what every corporated entity has.
 */
package resto.chain.corporation;

import javax.xml.bind.annotation.XmlRootElement;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
@XmlRootElement
public class OrgDevelopment extends CorporatedEntity {

    protected OrgDevelopment() {
    }

    public OrgDevelopment(Guid id, String name) {
        super(id, name);
    }

    @Override
    public void onAfterSaved() {
    }

    @Override
    public void onAfterUpdated() {
    }

    @Override
    public void onAfterDeleted() {
    }
}
