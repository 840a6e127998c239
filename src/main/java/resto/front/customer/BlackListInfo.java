/*
 * Whether a customer is on the black list and why. Embedded in the customer, so queries reach the
 * flag as blackListInfo.inBlackList.
 */
package resto.front.customer;

import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

@Access(AccessType.FIELD)
@DataClassEntityField
@Embeddable
public class BlackListInfo {

    // the customer's black list info is nullable, so its columns are too
    @Column(nullable = true)
    private boolean inBlackList;

    @Nullable
    private String blackListReason;

    @ConstructorWithoutArgs
    protected BlackListInfo() {
    }

    public BlackListInfo(boolean inBlackList) {
        this(inBlackList, null);
    }

    public BlackListInfo(boolean inBlackList, @Nullable String blackListReason) {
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BlackListInfo)) {
            return false;
        }
        BlackListInfo that = (BlackListInfo) o;
        return inBlackList == that.inBlackList && Objects.equals(blackListReason, that.blackListReason);
    }

    @Override
    public int hashCode() {
        return Objects.hash(inBlackList, blackListReason);
    }
}
