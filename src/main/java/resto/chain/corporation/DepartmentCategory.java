/*
 * A named category by which departments of the corporation are grouped, created and edited
 * through CorporationService.
 */
package resto.chain.corporation;

import javax.xml.bind.annotation.XmlRootElement;

import resto.db.DataClass;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Категория отделений.
 */
@DataClass
@XmlRootElement
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class DepartmentCategory extends LocalizableNamePersistedEntity {

    protected DepartmentCategory() {
    }
}
