/*
 * An entity that records who created and who last modified it, and when.
 */
package resto.caller;

import org.jetbrains.annotations.Nullable;

public interface WithOperationInfo {

    @Nullable
    OperationInfo getCreatedInfo();

    void setCreatedInfo(OperationInfo createdInfo);

    @Nullable
    OperationInfo getModifiedInfo();

    void setModifiedInfo(OperationInfo modifiedInfo);
}
