/*
 * Serves notice queries from memory by registering three indexed views of Notice with the entity
 * manager passed to the constructor, then answering each query from one view. The date view is
 * keyed by the notice's concrete class and ordered by dateReceived. The revision view is keyed by
 * revision, and the unread view is keyed by the unread flag and ordered by dateReceived. A
 * NoticesListener is registered alongside so that notice changes reach NoticesState.
 */
package resto.back.notices;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.Guid;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;

@ServiceContext(RestoContexts.AEM)
public class LoadedNoticesDao implements NoticesDao {

    /**
     * Shared by the date-received view and the unread view as their date function.
     */
    private static final Function<Notice, Date> FUNCTION_DATE = (Notice input) -> input.getDateReceived();

    final AbstractMemoryEntityManager entityManager;

    private final DefaultIndexedView<Notice, Class, Date, Guid> indexDateReceived;
    private final DefaultIndexedView<Notice, Integer, Integer, Guid> indexRevision;
    private final DefaultIndexedView<Notice, Boolean, Date, Guid> indexUnread;

    public LoadedNoticesDao(AbstractMemoryEntityManager entityManager) {
        this.entityManager = entityManager;

        this.indexDateReceived = DefaultIndexedView.<Notice, Class>createIndexedView(
                "Notice_class_dateReceived", (Notice entity) -> entity.getClass(), FUNCTION_DATE,
                IndexHashingStrategy.EQUALITY);

        // Built with the raw constructor, so its lambdas receive an untyped entity and must cast
        // it to CachedEntity or Notice themselves.
        this.indexRevision = new DefaultIndexedView("Notice_class_revision",
                entity -> ((CachedEntity) entity).getRevision(),
                IndexHashingStrategy.EQUALITY, entity -> true, Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(), entity -> ((CachedEntity) entity).getRevision(),
                Ordering.natural().nullsFirst(), false);

        this.indexUnread = new DefaultIndexedView("Notice_class_unread", notice -> ((Notice) notice).isUnread(),
                IndexHashingStrategy.EQUALITY, notice -> ((Notice) notice).isUnread(), Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(), FUNCTION_DATE, Ordering.natural().nullsFirst(), false);

        this.entityManager.addIndexedView(Notice.class, this.indexDateReceived);
        this.entityManager.addIndexedView(Notice.class, this.indexRevision);
        this.entityManager.addIndexedView(Notice.class, this.indexUnread);
        this.entityManager.addListener(Notice.class, new NoticesListener());
    }

    @NotNull
    @Override
    public Collection<Notice> getNoticesByDate(IntervalCriteria<Date> dateCriteria) {
        // The cast is unchecked because the view returns an untyped collection; only Notice views
        // are registered here.
        @SuppressWarnings("unchecked") Collection<Notice> entities = indexDateReceived.searchRangeUnion(dateCriteria);
        return entities;
    }

    @NotNull
    @Override
    public Collection<Notice> getNoticesByRevision(int revision) {
        @SuppressWarnings("unchecked") Collection<Notice> entities = indexRevision
                .searchRangeUnion(IntervalCriteria.greaterOrEqualsThan(revision));
        return entities;
    }

    @NotNull
    @Override
    public Collection<Notice> getUnreadNotices() {
        return this.indexUnread.getElements(Boolean.TRUE).getElements();
    }
}
