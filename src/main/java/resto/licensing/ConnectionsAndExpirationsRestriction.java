/*
 * Describes one license restriction: how many connections are allowed between an optional start
 * date and an optional end date, plus optional nested string tags. A missing bound stands for an
 * open end, which the LocalDate getters fill with DateUtils.MIN_DATE or MAX_DATE. isValidForDate
 * relies on those getters to test a moment against a range made of whole days. Tags are rebuilt at
 * construction into sorted, read-only maps, so equality and hashing depend only on their content.
 */
package resto.licensing;

import com.google.common.base.Objects;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.index.BoundedInterval;
import resto.utils.DateUtils;

@DataClass(convert = false)
public class ConnectionsAndExpirationsRestriction {
    @Nullable
    private final Date from;

    @Nullable
    private final Date to;

    private final int connectionsCount;

    @Nullable
    private final Map<String, Map<String, String>> tags;

    /**
     * Both bounds are open, zero connections are allowed and there are no tags.
     */
    public ConnectionsAndExpirationsRestriction() {
        from = null;
        to = null;
        connectionsCount = 0;
        tags = null;
    }

    public ConnectionsAndExpirationsRestriction(@Nullable Date from, @Nullable Date to, int connectionsCount) {
        this(from, to, connectionsCount, null);
    }

    public ConnectionsAndExpirationsRestriction(@Nullable Date from, @Nullable Date to, int connectionsCount, @Nullable Map<String, Map<String, String>> tags) {
        this.from = DateUtils.copyDate(from);
        this.to = DateUtils.copyDate(to);
        this.connectionsCount = connectionsCount;
        // A null tags argument stays null rather than becoming an empty map, so toString and
        // equals keep that difference.
        if (tags == null) {
            this.tags = null;
        } else {
            // TreeMap sorts the keys and rejects a null key with NullPointerException; a null
            // inner map is kept as a null value.
            final Map<String, Map<String, String>> map = new TreeMap<>();
            tags.entrySet().forEach(e -> map.put(e.getKey(),
                    e.getValue() == null
                            ? null
                            : Collections.unmodifiableMap(new TreeMap<>(e.getValue()))));
            this.tags = Collections.unmodifiableMap(map);
        }
    }

    @Nullable
    public Date getFrom() {
        return from;
    }

    @Nullable
    public Date getTo() {
        return to;
    }

    @NotNull
    public LocalDate getFromAsLocalDate() {
        // A null start is treated as the earliest date DateUtils defines, so an open start never
        // limits isValidForDate.
        final LocalDate from = (this.from == null)
                ? DateUtils.toLocalDate(DateUtils.MIN_DATE)
                : DateUtils.toLocalDate(this.from);
        assert from != null;
        return from;
    }

    @NotNull
    public LocalDate getToAsLocalDate() {
        final LocalDate to = (this.to == null)
                ? DateUtils.toLocalDate(DateUtils.MAX_DATE)
                : DateUtils.toLocalDate(this.to);
        assert to != null;
        return to;
    }

    public int getConnectionsCount() {
        return connectionsCount;
    }

    @Nullable
    public Map<String, Map<String, String>> getTags() {
        return tags;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConnectionsAndExpirationsRestriction restriction = (ConnectionsAndExpirationsRestriction) o;
        return Objects.equal(from, restriction.from) &&
                Objects.equal(to, restriction.to) &&
                Objects.equal(connectionsCount, restriction.connectionsCount) &&
                Objects.equal(tags, restriction.tags);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(from, to, connectionsCount, tags);
    }

    public boolean isValidForDate(@NotNull LocalDateTime checkOnDateTime) {
        final LocalDateTime fromDate = LocalDateTime.of(getFromAsLocalDate(), LocalTime.MIDNIGHT);
        // The end bound moves to midnight of the day after to, so the right-open interval still
        // covers the whole last day: with to on day D, D at 23:59 is inside and D+1 at 00:00 is
        // not, while from counts from its own midnight.
        final LocalDateTime toDate = LocalDateTime.of(getToAsLocalDate().plusDays(1), LocalTime.MIDNIGHT);
        final BoundedInterval<LocalDateTime> interval = BoundedInterval.rightOpen(fromDate, toDate);
        return interval.contains(checkOnDateTime);
    }

    @Override
    public String toString() {
        // Formats the count, then the date range in parentheses with '..' for an open end, then
        // the tags after a space when present; five connections with no bounds and no tags print
        // as "5 (.., ..)".
        return String.format("%s (%s, %s)%s",
                connectionsCount,
                from == null ? ".." : DateUtils.toLocalDate(from),
                to == null ? ".." : DateUtils.toLocalDate(to),
                tags == null ? "" : " " + tags);
    }
}
