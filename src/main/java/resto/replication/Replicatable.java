/*
 * An entity that takes part in replication: it carries the revision of its last change and the
 * node that made that change. REVISION_PROPERTY selects by revision in criteria, and
 * REVISION_COMPARATOR orders entities by ascending revision.
 */
package resto.replication;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.hibernate.ComparableProperty;

public interface Replicatable {

    ComparableProperty<Integer> REVISION_PROPERTY = new ComparableProperty<>("revision");

    Comparator<Replicatable> REVISION_COMPARATOR = Comparator.comparingInt(Replicatable::getRevision);

    Guid getId();

    /**
     * Ревизия последнего изменения сущности.
     */
    int getRevision();

    /**
     * Узел, последним изменивший сущность.
     */
    @Nullable
    Guid getLastModifyNode();

    void setLastModifyNode(@Nullable Guid lastModifyNode);
}
