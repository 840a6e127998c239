/*
 * Holds one customer e-mail address, an optional comment and a flag marking it as the main
 * address, as a value embedded in an owning persistent entity. The address is fixed at
 * construction, while the comment and flag can change later. Equality and hashing both cover all
 * three fields.
 */
package resto.front.customer;

import com.google.common.base.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

/**
 * Field access makes the persistence provider read and write the fields directly, so the final
 * address needs no setter.
 */
@Access(AccessType.FIELD)
@DataClassEntityField
@Embeddable
public class CustomerEmail {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String email;

    @Nullable
    private String comment;

    private boolean isMain;

    /**
     * No-argument constructor for the persistence provider; the address starts empty, with no
     * comment and not main.
     */
    public CustomerEmail() {
        this.isMain = false;
        this.email = "";
        this.comment = null;
    }

    public CustomerEmail(@org.jetbrains.annotations.NotNull String email) {
        this.email = email;
        this.isMain = false;
        this.comment = null;
    }

    public CustomerEmail(@org.jetbrains.annotations.NotNull String email, @Nullable String comment, boolean isMain) {
        this.email = email;
        this.comment = comment;
        this.isMain = isMain;
    }

    @org.jetbrains.annotations.NotNull
    public String getEmail() {
        return email;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    public boolean isMain() {
        return isMain;
    }

    public void setMain(boolean main) {
        isMain = main;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(email, comment, isMain);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof CustomerEmail)) {
            return false;
        }
        final CustomerEmail customerEmail = (CustomerEmail) object;
        return Objects.equal(email, customerEmail.getEmail()) &&
                Objects.equal(comment, customerEmail.getComment()) &&
                isMain == customerEmail.isMain();
    }
}
