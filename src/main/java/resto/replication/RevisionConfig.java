/*
 * The revisions a replication starts from: the main revision last replicated between two nodes,
 * and for a department target the last revisions per additional department (null when there are
 * none).
 */
package resto.replication;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class RevisionConfig {

    private int mainRevisionFrom;

    @Nullable
    private Map<Guid, Integer> additionalDepartmentsRevisions;

    /**
     * Для десериализации.
     */
    protected RevisionConfig() {
    }

    public RevisionConfig(int mainRevisionFrom, @Nullable Map<Guid, Integer> additionalDepartmentsRevisions) {
        this.mainRevisionFrom = mainRevisionFrom;
        this.additionalDepartmentsRevisions = additionalDepartmentsRevisions;
    }

    public int getMainRevisionFrom() {
        return mainRevisionFrom;
    }

    @Nullable
    public Map<Guid, Integer> getAdditionalDepartmentsRevisions() {
        return additionalDepartmentsRevisions;
    }

    @Override
    public String toString() {
        return "RevisionConfig{" + mainRevisionFrom + ", " + additionalDepartmentsRevisions + "}";
    }
}
