/*
 * Serves notice queries from memory by registering two indexed views of Notice with the entity
 * manager passed to the constructor. The date view is keyed by the notice's concrete class and
 * ordered by dateReceived, and the unread view is keyed by the unread flag and ordered by
 * dateReceived. The revision feed reads the notices' revisions themselves: a revision is stamped
 * when the transaction commits, after the notice has entered the views. A NoticesListener is
 * registered alongside so that notice changes reach NoticesState.
 */
package resto.back.notices;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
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
    private final DefaultIndexedView<Notice, Boolean, Date, Guid> indexUnread;

    public LoadedNoticesDao(AbstractMemoryEntityManager entityManager) {
        this.entityManager = entityManager;

        this.indexDateReceived = DefaultIndexedView.<Notice, Class>createIndexedView(
                "Notice_class_dateReceived", (Notice entity) -> entity.getClass(), FUNCTION_DATE,
                IndexHashingStrategy.EQUALITY);

        this.indexUnread = new DefaultIndexedView("Notice_class_unread", notice -> ((Notice) notice).isUnread(),
                IndexHashingStrategy.EQUALITY, notice -> ((Notice) notice).isUnread(), Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(), FUNCTION_DATE, Ordering.natural().nullsFirst(), false);

        this.entityManager.addIndexedView(Notice.class, this.indexDateReceived);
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
        return entityManager.getAll(Notice.class).stream().filter(notice -> notice.getRevision() >= revision)
                .sorted(Comparator.comparingInt(Notice::getRevision)).collect(Collectors.toList());
    }

    @NotNull
    @Override
    public Collection<Notice> getUnreadNotices() {
        return this.indexUnread.getElements(Boolean.TRUE).getElements();
    }
}
