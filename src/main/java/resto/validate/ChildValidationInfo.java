/*
 * Wraps a parent ValidationInfo so that every error it reports starts with a formatted path item.
 * Whether an error occurred and the collected error text are read straight from the parent.
 * Wrappers can nest to build longer paths.
 */
package resto.validate;

import com.google.common.base.Preconditions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChildValidationInfo implements ValidationInfo {

    private final @NotNull ValidationInfo parent;
    private final @NotNull String pathItemFormat;
    private final @NotNull Object[] pathArgs;
    private @Nullable String pathItem;

    public ChildValidationInfo(@NotNull ValidationInfo parent, @NotNull String pathItemFormat, @NotNull Object... pathArgs) {
        this.parent = parent;
        this.pathItemFormat = pathItemFormat;
        this.pathArgs = pathArgs;
    }

    /**
     * The path item is formatted only on the first error and then cached, so a child that never
     * reports an error never calls String.format.
     */
    private @NotNull String getPathItem() {
        if (pathItem == null) {
            pathItem = String.format(pathItemFormat, pathArgs);
        }
        return Preconditions.checkNotNull(pathItem);
    }

    @Override
    public void error(String errorDescription, Exception e) {
        parent.error(getPathItem() + errorDescription, e);
    }

    @Override
    public boolean isError() {
        return parent.isError();
    }

    @Override
    public String getErrors() {
        return parent.getErrors();
    }

}
