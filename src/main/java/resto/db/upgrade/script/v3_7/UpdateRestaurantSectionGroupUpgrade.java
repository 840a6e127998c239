/*
 * Makes every restaurant section point back to the Group that lists it. Each guid in a group's
 * restaurantSections is loaded, and the section's group property is created if absent. That
 * property is then set to the group's id. Sections already pointing at that group are not written.
 * A section listed by several groups ends up with whichever group is processed last.
 */
package resto.db.upgrade.script.v3_7;

import java.sql.SQLException;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class UpdateRestaurantSectionGroupUpgrade extends UpgradeScript {
    private static final String CHANGE_ID = "UpdateRestaurantSectionGroupUpgrade2";

    @Override
    public void runUpgradeScript() throws SQLException, XMLStreamException {
        XMLEntityDao xmlDao = getXmlDao();
        List<XMLEntity> groupList = xmlDao.loadAll("Group");
        for(XMLEntity group : groupList) {
            Guid groupGuid = group.getId();
            List<XMLValue> sectionGuidList = group.getProperty("restaurantSections").getCollectionValue();
            for(XMLValue sectionGuidElement : sectionGuidList) {
                Guid sectionGuid = sectionGuidElement.getGuidValue();
                XMLEntity section = xmlDao.load(sectionGuid);
                XMLValue sectionGroupProperty = section.tryGetProperty("group");
                if(sectionGroupProperty == null) {
                    sectionGroupProperty = section.createProperty("group");
                }
                // A newly created property is compared the same way as an existing one, and any
                // mismatch leads to the property being set and the section saved.
                Guid sectionGroupGuid = sectionGroupProperty.getGuidValue();
                if(!groupGuid.equals(sectionGroupGuid)) {
                    sectionGroupProperty.setGuidValue(groupGuid);
                    xmlDao.update(section);
                }
            }
        }
    }

    @NotNull
    @Override
    public String getId() {
        return CHANGE_ID;
    }
}
