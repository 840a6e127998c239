/*
 * Looks up notices by the date they were received, by revision and by the unread flag.
 */
package resto.back.notices;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.index.IntervalCriteria;

public interface NoticesDao {

    @NotNull
    Collection<Notice> getNoticesByDate(IntervalCriteria<Date> dateCriteria);

    /**
     * Notices whose revision is the given one or later.
     */
    @NotNull
    Collection<Notice> getNoticesByRevision(int revision);

    @NotNull
    Collection<Notice> getUnreadNotices();
}
