/*
 * Marks every not-yet-deleted AlcoholClass whose code is in DELETED_CODES as deleted and saves it.
 * Right after that it loads the class's AlcoholClassGroup by the guid in alcoholClassGroup and
 * saves that group unchanged. Classes with other codes, or with no group guid or group found, are
 * only handled as far as their own data allows.
 */
package resto.db.upgrade.script.v3_5;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Upgrade script to set specified alcohol classes as deleted. And also save parent {@code AlcoholClassGroup} for it.
 */
public class SetAlcoholClassificationAsDeletedUpgrade extends UpgradeScript {
    /**
     * Коды справочника ФСРАР которые следует пометить удаленными.
     */
    @NonNls
    public static final Collection<Integer> DELETED_CODES = ImmutableList.of(
            140,

            330,
            331,

            341,
            342,
            343,
            344
    );

    @Override
    @NotNull
    public String getId() {
        return "SetAlcoholClassificationAsDeleted3";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        // - Для каждой записи AlcoholClass проверить поле {@code code}, если оно в DELETED_CODES,
        // то вызвать напрямую setDeleted у нее с флагом true и вручную сохранить XMLEntity
        // - так же загрузить группу этой записи по guid из поля alcoholClassGroup и сохранить ее

        final XMLEntityDao dao = getXmlDao();
        // The loop runs over a separate ArrayList copy of the loaded entities, so saving entities
        // inside the loop does not work on the collection returned by the DAO.
        final Collection<XMLEntity> classes = Lists.newArrayList(dao.loadAllNotDeleted("AlcoholClass"));
        for (XMLEntity entity : classes) {
            final Integer code = entity.getProperty("code").getIntValue();
            // An entity is changed only when its code matches and it is not already deleted, so a
            // repeated run saves nothing twice.
            if (DELETED_CODES.contains(code) && !entity.isDeleted()) {
                entity.setDeleted(true);
                dao.saveOrUpdate(entity);

                final Guid groupGuid = entity.getProperty("alcoholClassGroup").getGuidValue();
                // A class with no group guid, or whose group cannot be loaded, is still saved as
                // deleted. Only the group save is skipped.
                if (groupGuid != null) {
                    final XMLEntity group = dao.tryLoad("AlcoholClassGroup", groupGuid);
                    if (group != null) {
                        dao.saveOrUpdate(group);
                    }
                }
            }
        }
    }
}
