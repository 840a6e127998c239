/*
 * Adds the built-in alcohol classification (alcohol product kinds by their official codes,
 * grouped into strong alcohol and beer) to a database that does not have it. DICTIONARY is the
 * classification itself; the database setup creates it from the same list. Ids are derived from
 * the codes (Guid.named), so classes and groups that are already stored are not created again.
 */
package resto.db.upgrade.script.v2_6;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.store.alcohol.AlcoholClass;
import resto.back.store.alcohol.AlcoholClassGroup;
import resto.back.store.alcohol.AlcoholType;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.upgrade.OldUpgradeScript;
import resto.db.upgrade.script.helpers.AlcoholClassDictionaryItem;

public class CreateAlcoholClassificationUpgrade extends OldUpgradeScript {

    private static final Guid STRONG_GROUP_ID = Guid.named("AlcoholClassGroup" + AlcoholType.STRONG.name());
    private static final String STRONG_GROUP_NAME = "Крепкий алкоголь";
    private static final Guid BEER_GROUP_ID = Guid.named("AlcoholClassGroup" + AlcoholType.BEER.name());
    private static final String BEER_GROUP_NAME = "Пиво и пивные напитки";

    /** The built-in classification, in code order. */
    public static final List<AlcoholClassDictionaryItem> DICTIONARY = Collections.unmodifiableList(Arrays.asList(
            strong("200", "Водка"),
            strong("211", "Ликероводочные изделия с содержанием этилового спирта свыше 25%"),
            strong("212", "Ликероводочные изделия с содержанием этилового спирта до 25% включительно"),
            beer("261", "Пиво с содержанием объемной доли этилового спирта свыше 0,5% и до 8,6% включительно"),
            beer("262", "Пиво с содержанием объемной доли этилового спирта свыше 8,6%"),
            beer("263", "Пивные напитки")
    ));

    private static AlcoholClassDictionaryItem strong(String code, String name) {
        return item(code, name, STRONG_GROUP_ID, STRONG_GROUP_NAME, AlcoholType.STRONG);
    }

    private static AlcoholClassDictionaryItem beer(String code, String name) {
        return item(code, name, BEER_GROUP_ID, BEER_GROUP_NAME, AlcoholType.BEER);
    }

    private static AlcoholClassDictionaryItem item(String code, String name, Guid groupId, String groupName, AlcoholType type) {
        return new AlcoholClassDictionaryItem(Guid.named(AlcoholClass.class.getSimpleName() + code), code, name,
                null, null, groupId, groupName, type.name());
    }

    @Override
    public void afterLoadEntites() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (AlcoholClassDictionaryItem item : DICTIONARY) {
            if (em.get(AlcoholClass.class, item.getId()) != null) {
                continue;
            }
            AlcoholClassGroup group = em.get(AlcoholClassGroup.class, item.getGroupId());
            if (group == null) {
                group = new AlcoholClassGroup(item.getGroupId(), item.getGroupName(), AlcoholType.valueOf(item.getTypeName()));
                em.save(group);
            }
            AlcoholClass alcoholClass = new AlcoholClass(item.getId(), item.getCode(), item.getName(), item.getNameResId(), group);
            alcoholClass.setDescription(item.getDescription());
            alcoholClass.save();
        }
    }

    @NotNull
    @Override
    public String getId() {
        return "CreateAlcoholClassificationUpgrade";
    }
}
