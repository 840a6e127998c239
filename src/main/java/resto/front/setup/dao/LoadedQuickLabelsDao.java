/*
 * Keeps two in-memory indexes over QuickLabels entities, so labels can be found by department
 * alone or by department plus restaurant section. The constructor builds both views and registers
 * them with the entity manager. The two getters only read these views. Each getter returns a fresh
 * copy of the matching labels.
 */
package resto.front.setup.dao;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.List;

import org.javatuples.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.config.RestaurantSection;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.front.setup.QuickLabels;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;

public class LoadedQuickLabelsDao {
    /**
     * The key is the Pair of a label's department and section, so a label is found only by a
     * lookup that passes that same department and section.
     */
    private final DefaultIndexedView<QuickLabels, Pair<DepartmentEntity, RestaurantSection>, Guid, Guid> indexLabelsByDepartmentAndSection;

    private final DefaultIndexedView<QuickLabels, DepartmentEntity, Guid, Guid> indexLabelsByDepartment;

    public LoadedQuickLabelsDao(@NotNull AbstractMemoryEntityManager entityManager) {

        // The filter always returns true, so every QuickLabels entity goes into this view; its
        // entries use Entity.FUNCTION_ID with natural ordering, nulls first.
        indexLabelsByDepartmentAndSection = new DefaultIndexedView<>(
                "QuickLabels_department_restaurantSection",
                labels -> Pair.with(labels.getDepartment(), labels.getSection()),
                IndexHashingStrategy.EQUALITY,
                labels -> true,
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                Entity.FUNCTION_ID, Ordering.natural().nullsFirst(),
                false
        );

        // This view has the same settings as the one above, but its key is the department alone,
        // so labels of every section of that department share one key.
        indexLabelsByDepartment = new DefaultIndexedView<>(
                "QuickLabels_department",
                labels -> labels.getDepartment(),
                IndexHashingStrategy.EQUALITY,
                labels -> true,
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                Entity.FUNCTION_ID, Ordering.natural().nullsFirst(),
                false
        );

        // Both views are attached to QuickLabels through the entity manager; the getters below
        // read nothing else.
        entityManager.addIndexedView(QuickLabels.class, indexLabelsByDepartmentAndSection);
        entityManager.addIndexedView(QuickLabels.class, indexLabelsByDepartment);
    }

    public List<QuickLabels> getQuickLabels(@NotNull DepartmentEntity department, @Nullable RestaurantSection section) {
        // The section is put into the key as given, so a null section matches only labels whose
        // section is null. The new ArrayList can be changed by the caller without touching the
        // index.
        return Lists.newArrayList(indexLabelsByDepartmentAndSection.getAll(Pair.with(department, section)));
    }

    public List<QuickLabels> getQuickLabelsForDepartment(@NotNull DepartmentEntity department) {
        return Lists.newArrayList(indexLabelsByDepartment.getAll(department));
    }
}
