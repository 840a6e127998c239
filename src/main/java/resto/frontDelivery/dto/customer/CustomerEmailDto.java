/*
 * One email entry of a customer: the address, an optional comment and a flag marking it as the
 * main one. Nothing here enforces that only one entry in a customer's list is main; the flag is a
 * plain field set by the constructor or setMain.
 */
package resto.frontDelivery.dto.customer;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class CustomerEmailDto {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String email;

    private String comment;

    private boolean isMain;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected CustomerEmailDto() {
        // Leaves email null, while comment stays null and isMain false by default.
        this.email = null;
    }

    public CustomerEmailDto(@org.jetbrains.annotations.NotNull String email, String comment, boolean main) {
        this.email = email;
        this.comment = comment;
        isMain = main;
    }

    @org.jetbrains.annotations.NotNull
    public String getEmail() {
        return email;
    }

    public void setEmail(@org.jetbrains.annotations.NotNull String email) {
        this.email = email;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isMain() {
        return isMain;
    }

    public void setMain(boolean main) {
        isMain = main;
    }
}
