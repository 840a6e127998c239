/*
 * Removes duplicate SupplierInfo records before entities load, working on raw XML entities through
 * the XML DAO. Records are grouped by the text of their supplier, nativeProduct, supplierProduct
 * and containerId properties. In each group with more than one record, the record with the latest
 * created date survives and the others are deleted.
 */
package resto.db.upgrade.script.v1_2;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.OldUpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.Functions;

/**
 * <p>Данный апгрейд-скрипт удаляет дублирующиеся сущности привязок поставщиков (совпадают поставщик, товар,
 * товар поставщика и фасовка).
 *
 * <p>При наличии нескольких дублирующихся привязок оставляется только самая свежая по дате создания.
 */
public class SupplierInfoDublicatesClean extends OldUpgradeScript {
    public void beforeLoadEntites() throws Exception {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> supplierInfos = dao.loadAll("SupplierInfo");

        // The key is a list of four texts, with null where a property is absent. Because lists
        // compare by content, records with equal texts, equal nulls included, share a key. For
        // example, two records with the same supplier and products and no containerId fall into
        // one group.
        Multimap<Collection<?>, XMLEntity> index = Multimaps.index(
                supplierInfos,
                xmlEntity -> {
                    List<XMLValue> xmlValues = Lists.newArrayList(
                            xmlEntity.tryGetProperty("supplier"),
                            xmlEntity.tryGetProperty("nativeProduct"),
                            xmlEntity.tryGetProperty("supplierProduct"),
                            xmlEntity.tryGetProperty("containerId"));
                    return Lists.transform(xmlValues, xmlValue -> xmlValue != null ? xmlValue.getText() : null);
                });

        for (Collection<?> key : index.keySet()) {
            Collection<XMLEntity> conflictingInfos = index.get(key);

            if (conflictingInfos.size() > 1) {
                // A record without a created property is scored with the current time, so it beats
                // any dated record in its group.
                XMLEntity actual = Functions.<XMLEntity>max(
                        conflictingInfos,
                        Functions.<XMLEntity, Date>transformComparator(xmlEntity -> {
                            XMLValue createdValue = xmlEntity.tryGetProperty("created");
                            return createdValue != null ? createdValue.getDateValue() : new Date();
                        }));

                for (XMLEntity conflictingInfo : conflictingInfos) {
                    // Identity comparison keeps only the chosen object, so duplicates that look
                    // identical to it are still deleted.
                    if (conflictingInfo != actual) {
                        dao.delete(conflictingInfo);
                    }
                }
            }
        }
    }

    @Override
    public void afterLoadEntites() {}

    @NotNull
    public String getId() {
        return "SupplierInfoDublicatesClean";
    }
}
