/*
 * Base for named model items: the name alone drives ordering, equality and the change status
 * between a current and a new item, so subclasses that carry more data must compare it elsewhere.
 */
package resto.model;

import com.google.common.collect.Ordering;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.utils.Exceptions;

public abstract class AbstractInfo implements Comparable<AbstractInfo> {

    private final String name;

    protected AbstractInfo() {
        name = null;
    }

    protected AbstractInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Classifies a pair by presence and name: only new is ADDED, only current is REMOVED,
     * different names is CHANGED, same name is NOT_CHANGED; two nulls fall through to the
     * exception.
     */
    public static ChangeStatus compare(AbstractInfo currentInfo, AbstractInfo newInfo) {
        if (currentInfo == null && newInfo != null) {
            return ChangeStatus.ADDED;
        } else if (currentInfo != null && newInfo == null) {
            return ChangeStatus.REMOVED;
        } else if (currentInfo != null && !currentInfo.getName().equals(newInfo.getName())) {
            return ChangeStatus.CHANGED;
        } else if (currentInfo != null && currentInfo.getName().equals(newInfo.getName())) {
            return ChangeStatus.NOT_CHANGED;
        } else {
            throw Exceptions.illegalState("Unknown element status");
        }
    }

    @Override
    public int compareTo(@NotNull AbstractInfo ai) {
        // Null names sort before any name, so an unnamed item comes before "a" and "b".
        return Ordering.natural().nullsFirst().compare(this.getName(), ai.getName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class must match, so items of different subclasses with the same name are
        // never equal.
        if (o == null || getClass() != o.getClass()) return false;
        final AbstractInfo that = (AbstractInfo) o;
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }
}
