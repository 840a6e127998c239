/*
 * Builds a user-displayable exception for a failed lock attempt. The three factories, locked,
 * timeout and wrap, all take the same path. withAndWithout splits the ids into the full required
 * set and the set without the contested lockId. buildInternal then writes the technical
 * RestoException with the owner request, the owner thread and the ids. buildDisplayable picks a
 * singular or plural localized message. The full set stays readable through getRequiredLockIds.
 */
package resto.utils.entitylock;

import java.util.Collections;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

import lombok.val;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.Err;
import resto.ErrorGroup;
import resto.RestoException;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.Pair;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.MdcUtils;

public class RestoLockedException extends DisplayableException {
    private static final int MAX_SPAM = 10;

    /**
     * Sorted, read-only view of every id the failing request needed, including the contested
     * lockId when one was given.
     */
    private final NavigableSet<Guid> requiredLockIds;

    private RestoLockedException(
            @NotNull final RestoException cause,
            @NotNull final NavigableSet<Guid> allRequiredLockIds,
            @NotNull final RestoServerErrors resId,
            final Object... args
    ) {
        // The localized text is computed from the same resId and args and passed for both message
        // arguments.
        super(
                Err.class,
                cause,
                ErrorGroup.BACK,
                null,
                resId,
                true,
                LocalizationUtil.getMessage(resId, args),
                LocalizationUtil.getMessage(resId, args)
        );
        // The set wrapped here always comes fresh from withAndWithout, so no caller holds a
        // reference that could change it.
        this.requiredLockIds = Collections.unmodifiableNavigableSet(allRequiredLockIds);
    }

    @NotNull
    public static RestoLockedException locked(
            @Nullable final Guid ownerRequestId,
            @Nullable final Thread ownerThread,
            @Nullable final Class<?> cls,
            @NotNull final Set<Guid> lockIds,
            @Nullable final Guid lockId
    ) {
        // A plain conflict has no underlying cause, so buildInternal gets null.
        val all_other = withAndWithout(lockIds, lockId);
        val all = all_other.getFirstStrict();
        val other = all_other.getSecondStrict();
        val cause = buildInternal(null, ownerRequestId, ownerThread, other, cls, lockId);
        return buildDisplayable(cause, all, other, lockId);
    }

    @NotNull
    public static RestoLockedException timeout(
            final long waitTimeoutMillis,
            @Nullable final Guid ownerRequestId,
            @Nullable final Thread ownerThread,
            @Nullable final Class<?> cls,
            @NotNull final Set<Guid> lockIds,
            @Nullable final Guid lockId
    ) {
        val all_other = withAndWithout(lockIds, lockId);
        val all = all_other.getFirstStrict();
        val other = all_other.getSecondStrict();
        // The wait time is recorded as the inner cause, so the technical message shows how long
        // the wait lasted.
        final RestoException timeout = RestoException.format("Timeout exceeded while acquiring lock: %d ms", waitTimeoutMillis);
        val out = buildInternal(timeout, ownerRequestId, ownerThread, other, cls, lockId);
        return buildDisplayable(out, all, other, lockId);
    }

    @NotNull
    public static RestoLockedException wrap(
            @NotNull final Exception cause,
            @Nullable final Guid ownerRequestId,
            @Nullable final Thread ownerThread,
            @Nullable final Class<?> cls,
            @NotNull final Set<Guid> otherLockIds,
            @Nullable final Guid lockId
    ) {
        // otherLockIds is handled exactly like lockIds in the other factories, so it may already
        // contain lockId.
        val all_other = withAndWithout(otherLockIds, lockId);
        val all = all_other.getFirstStrict();
        val other = all_other.getSecondStrict();
        val out = buildInternal(cause, ownerRequestId, ownerThread, other, cls, lockId);
        return buildDisplayable(out, all, other, lockId);
    }

    @NotNull
    private static RestoLockedException buildDisplayable(
            @NotNull final RestoException cause,
            @NotNull final NavigableSet<Guid> allRequiredLockIds,
            @NotNull final NavigableSet<Guid> otherRequiredLockIds,
            @Nullable final Guid lockId
    ) {
        // With no other ids, the singular message takes lockId as its only argument. Otherwise the
        // plural message takes the count of the other ids, then lockId. For example, ids {A,B,C}
        // with lockId B give ObjectsAreLocked with 2 and B.
        if (otherRequiredLockIds.isEmpty()) {
            return new RestoLockedException(cause, allRequiredLockIds, RestoServerErrors.ObjectIsLocked, lockId);
        } else {
            return new RestoLockedException(
                    cause, allRequiredLockIds, RestoServerErrors.ObjectsAreLocked,
                    otherRequiredLockIds.size(),
                    lockId
            );
        }
    }

    @NotNull
    private static RestoException buildInternal(
            @Nullable final Exception cause,
            @Nullable final Guid ownerRequestId,
            @Nullable final Thread ownerThread,
            @NotNull final NavigableSet<Guid> otherLockIds,
            @Nullable final Class<?> cls,
            @Nullable final Guid lockId
    ) {
        // Each nullable owner, thread and class value becomes null in the text rather than
        // throwing. The other ids are printed as a full count, then as a list cut to MAX_SPAM
        // entries.
        return RestoException.wrap(cause).format(
                "Object is locked by another request <%s>/<%s> thread #%d [%s]: %s[%s], and another %d objects required: %s",
                ownerRequestId,
                ownerRequestId == null ? null : MdcUtils.generateShortToken(ownerRequestId),
                ownerThread == null ? null : ownerThread.getId(),
                ownerThread == null ? null : ownerThread.getName(),
                cls == null ? null : cls.getSimpleName(),
                lockId,
                otherLockIds.size(),
                CollectionsUtil.abbreviate(MAX_SPAM, otherLockIds)
        );
    }

    @NotNull
    private static Pair<NavigableSet<Guid>, NavigableSet<Guid>> withAndWithout(
            @NotNull final Set<Guid> someLockIds,
            @Nullable final Guid lockId
    ) {
        // Copies into a TreeSet, which gives a sorted order and leaves the caller's set unchanged.
        final NavigableSet<Guid> lockIds = new TreeSet<>(someLockIds);
        if (lockId == null) {
            // With no lockId, both halves are the same set, so every id counts as "other" and the
            // plural message is used unless the set is empty.
            return Pair.create(lockIds, lockIds);
        } else if (someLockIds.contains(lockId)) {
            // For example, {A,B,C} with lockId B gives all {A,B,C} and other {A,C}.
            final NavigableSet<Guid> otherLockIds = new TreeSet<>(lockIds);
            otherLockIds.remove(lockId);
            return Pair.create(lockIds, otherLockIds);
        } else {
            // If lockId is missing from the input, it is added to the full set only. For example,
            // {A,C} with lockId B gives all {A,B,C} and other {A,C}.
            final NavigableSet<Guid> allLockIds = new TreeSet<>(someLockIds);
            allLockIds.add(lockId);
            return Pair.create(allLockIds, lockIds);
        }
    }

    @NotNull
    public NavigableSet<Guid> getRequiredLockIds() {
        return requiredLockIds;
    }
}
