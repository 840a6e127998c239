/*
 * One model change met while an APIv3 call's arguments were upgraded or its result downgraded: the
 * class of the converted node, the model change id and whether that change was applied to it.
 * Sent back to the client inside RestApiCallResult.
 */
package resto.api.v3.protocol;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class ModelChangeInfo {
    @NotNull
    private String className;
    @NotNull
    private String changeId;
    private boolean applied;

    @ConstructorWithoutArgs
    protected ModelChangeInfo() {
    }

    public ModelChangeInfo(@NotNull String className, @NotNull String changeId, boolean applied) {
        this.className = className;
        this.changeId = changeId;
        this.applied = applied;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ModelChangeInfo that = (ModelChangeInfo) o;
        return applied == that.applied && className.equals(that.className) && changeId.equals(that.changeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, changeId, applied);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("className", className)
                .add("changeId", changeId)
                .add("applied", applied)
                .toString();
    }
}
