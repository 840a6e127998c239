/*
 * Carries one connection request: a connection id, a module id and an optional tag, none of which
 * change once the object is built.
 */
package resto.licensing;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class LicenseConnectionRequest {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid connectionId;

    private final int moduleId;

    @Nullable
    private final String tag;

    /**
     * The argument-free form yields Guid.EMPTY, module 0 and no tag, so connectionId is still
     * non-null.
     */
    protected LicenseConnectionRequest() {
        this.connectionId = Guid.EMPTY;
        this.moduleId = 0;
        this.tag = null;
    }

    public LicenseConnectionRequest(@org.jetbrains.annotations.NotNull Guid connectionId, int moduleId, @Nullable String tag) {
        this.connectionId = connectionId;
        this.moduleId = moduleId;
        this.tag = tag;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getConnectionId() {
        return connectionId;
    }

    public int getModuleId() {
        return moduleId;
    }

    @Nullable
    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        // Prints as (connectionId, moduleId, tag), with null shown for a missing tag.
        return String.format("(%s, %d, %s)", getConnectionId(), getModuleId(), getTag());
    }
}
