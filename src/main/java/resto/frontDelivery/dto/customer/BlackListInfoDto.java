/*
 * Whether a customer is on the black list and why, as delivery plugins exchange it.
 */
package resto.frontDelivery.dto.customer;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class BlackListInfoDto {

    private boolean inBlackList;
    @Nullable
    private String blackListReason;

    @ConstructorWithoutArgs(publicInSharp = true)
    public BlackListInfoDto() {
    }

    public BlackListInfoDto(boolean inBlackList, @Nullable String blackListReason) {
        this.inBlackList = inBlackList;
        this.blackListReason = blackListReason;
    }

    public boolean isInBlackList() {
        return inBlackList;
    }

    @Nullable
    public String getBlackListReason() {
        return blackListReason;
    }
}
