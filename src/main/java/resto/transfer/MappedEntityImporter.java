/*
 * Entity importer that, once the base import has finished, saves each collected MappingElement
 * through the EntityManager taken from the service locator. The list starts empty for each
 * importer, and importMapping saves it in list order. It runs only if super.importData returns
 * without throwing.
 */
package resto.transfer;

import com.google.common.collect.Lists;

import java.util.ArrayList;

import javax.validation.constraints.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.PersistedEntity;

@DataClass
public abstract class MappedEntityImporter<TEntity extends PersistedEntity> extends EntityImporter<TEntity> {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final ArrayList<MappingElement> newMappingElements = Lists.newArrayList();

    @Override
    public void importData(boolean notImportedAsDeleted) throws Exception {
        super.importData(notImportedAsDeleted);

        importMapping();
    }

    /**
     * Сохраняет новые элементы маппинга в БД
     */
    protected void importMapping(){
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        for (final MappingElement mappingElement : newMappingElements) {
            em.save(mappingElement);
        }
    }
}
