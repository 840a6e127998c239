/*
 * Holds one customer phone number, an optional comment and a main-number flag, as a value embedded
 * in an owning persistent entity. The number and comment are fixed at construction, and only the
 * main flag can change afterwards.
 */
package resto.front.customer;

import com.google.common.base.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

@Access(AccessType.FIELD)
@DataClassEntityField
@Embeddable
public class CustomerPhone {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String phoneNumber;

    @Nullable
    private final String comment;

    private boolean isMain;

    /**
     * Protected no-argument constructor for the persistence provider, which fills the fields
     * directly under field access; the number starts empty and not main.
     */
    protected CustomerPhone() {
        this.phoneNumber = "";
        this.comment = null;
        this.isMain = false;
    }

    public CustomerPhone(@org.jetbrains.annotations.NotNull String phoneNumber) {
        this.phoneNumber = phoneNumber;
        this.comment = null;
        this.isMain = false;
    }

    public CustomerPhone(@org.jetbrains.annotations.NotNull String phoneNumber, @Nullable String comment, boolean isMain) {
        this.phoneNumber = phoneNumber;
        this.comment = comment;
        this.isMain = isMain;
    }

    @org.jetbrains.annotations.NotNull
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public boolean isMain() {
        return isMain;
    }

    /**
     * This is the only mutator, so changing the number or the comment needs a new instance.
     */
    public void setMain(boolean main) {
        isMain = main;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(phoneNumber, comment, isMain);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof CustomerPhone)) {
            return false;
        }
        final CustomerPhone customerPhone = (CustomerPhone) object;
        return Objects.equal(phoneNumber, customerPhone.getPhoneNumber()) &&
                Objects.equal(comment, customerPhone.getComment()) &&
                isMain == customerPhone.isMain();
    }
}
