/*
 * RPC service "quickLabels": the live quick-label layouts of each asked department are listed, as the back
 * office saves them through products.saveOrUpdateQuickLabels: a new layout of a department's section retires
 * the one it had, and a layout saved deleted is left out.
 */
package resto.front.setup;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.newEntity;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.server;
import static resto.front.FrontRpc.withField;

/**
 * Saves two rounds of layouts for one department through the products service, then asks the
 * quickLabels service for that department and checks which ids come back. Round one puts a live
 * layout on each of two sections. Round two adds a new live layout on the first section and a
 * deleted one on the second. Both rounds must be saved before the listing call.
 */
class QuickLabelsHelperTest {

    /** A layout of the department's section as the back office sends it. */
    private static QuickLabels layout(DepartmentEntity department, RestaurantSection section, boolean deleted) {
        // Fields are set by name through withField on a bare entity with a fresh id, as no
        // constructor is used.
        final QuickLabels labels = withField(withField(newEntity(QuickLabels.class, Guid.next()), "department", department),
                "section", section);
        return withField(labels, "deleted", deleted);
    }

    /**
     * Sends all given layouts in a single call, each wrapped by value.
     */
    private static void save(QuickLabels... layouts) {
        call("products", "saveOrUpdateQuickLabels", arg("labels", new TypeToken<List<ByValue<QuickLabels>>>() {}.getType(),
                List.of(layouts).stream().map(ByValue::wrap).collect(Collectors.toList())));
    }

    @Test
    void listsLiveLayoutsByDepartment() {
        server();
        // The department taken from the corporate hierarchy the server runs with.
        final DepartmentEntity department = read(() -> CorporationService.getRMSCorporatedHierarchy().getDepartment());
        // At least two non-deleted sections are needed; get(1) fails otherwise.
        final List<RestaurantSection> sections = read(() -> RestoServiceLocator.get(EntityManager.class)
                .getAllNotDeletedCopy(RestaurantSection.class));
        final QuickLabels replaced = layout(department, sections.get(0), false);
        final QuickLabels kept = layout(department, sections.get(1), false);
        save(replaced, kept);
        final QuickLabels replacing = layout(department, sections.get(0), false);
        // A deleted layout on the second section. kept, saved earlier on that section, is still
        // expected in the listing.
        final QuickLabels deleted = layout(department, sections.get(1), true);
        save(replacing, deleted);

        final Map<DepartmentEntity, List<QuickLabels>> labels = call(
                new TypeToken<Map<DepartmentEntity, List<QuickLabels>>>() {}.getType(), "quickLabels",
                "getAllNotDeletedQuickLabels", arg("departmentList", new TypeToken<List<DepartmentEntity>>() {}.getType(),
                        List.of(department)));
        // If the department is missing from the reply, labels.get returns null and the test fails
        // on the stream call.
        final List<Guid> listed = labels.get(department).stream().map(QuickLabels::getId).collect(Collectors.toList());
        assertTrue(listed.contains(kept.getId()) && listed.contains(replacing.getId()), listed.toString());
        assertFalse(listed.contains(replaced.getId()) || listed.contains(deleted.getId()), listed.toString());
    }
}
