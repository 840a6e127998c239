/*
 * RPC service "quickLabels": the live quick-label layouts of each asked department are listed, a
 * deleted layout left out.
 */
package resto.front.setup;

import java.util.List;
import java.util.Map;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.server;
import static resto.front.FrontRpc.write;

class QuickLabelsHelperTest {

    @Test
    void listsLiveLayoutsByDepartment() {
        server();
        final DepartmentEntity department = read(() -> CorporationService.getRMSCorporatedHierarchy().getDepartment());
        final Guid live = write(() -> new QuickLabels(Guid.next(), department).getId());
        final Guid deleted = write(() -> {
            final QuickLabels labels = new QuickLabels(Guid.next(), department);
            labels.setDeleted(true);
            return labels.getId();
        });
        final Map<DepartmentEntity, List<QuickLabels>> labels = call(
                new TypeToken<Map<DepartmentEntity, List<QuickLabels>>>() {}.getType(), "quickLabels",
                "getAllNotDeletedQuickLabels", arg("departmentList", new TypeToken<List<DepartmentEntity>>() {}.getType(),
                        List.of(department)));
        final List<QuickLabels> ofDepartment = labels.get(department);
        assertTrue(ofDepartment.stream().anyMatch(l -> l.getId().equals(live)));
        assertFalse(ofDepartment.stream().anyMatch(l -> l.getId().equals(deleted)));
    }
}
