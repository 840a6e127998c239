/*
 * How a delivery order item was deleted, as delivery plugins exchange it: the removal type and a
 * comment.
 */
package resto.frontDelivery.dto.order;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.frontDelivery.dto.removalType.RemovalTypeDto;

@DataClass
public class DeletionMethodDto {

    @Nullable
    private RemovalTypeDto removalType;
    @Nullable
    private String comment;

    @ConstructorWithoutArgs(publicInSharp = true)
    public DeletionMethodDto() {
    }

    @Nullable
    public RemovalTypeDto getRemovalType() {
        return removalType;
    }

    public void setRemovalType(@Nullable RemovalTypeDto removalType) {
        this.removalType = removalType;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }
}
