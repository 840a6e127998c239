/*
 * Holds one customer phone entry as a mutable object for sending over the network: a required
 * number, an optional comment and a flag marking the main phone. Values come from the
 * three-argument constructor or from the setters.
 */
package resto.frontDelivery.dto.customer;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Передача данных о телефоне покупателя по сети
 */
@DataClass
public class CustomerPhoneDto {
    /**
     * Телефонный номер
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String phoneNumber;

    /**
     * Комментарий к телефонному номеру
     */
    private String comment;

    /**
     * Признак того что телефон является основным
     */
    private boolean isMain;

    @ConstructorWithoutArgs(
            publicInSharp = true
    )
    protected CustomerPhoneDto() {
    }

    /**
     * Stores the arguments exactly as given, with no checks of its own.
     */
    public CustomerPhoneDto(@org.jetbrains.annotations.NotNull String phoneNumber, String comment, boolean isMain) {
        this.phoneNumber = phoneNumber;
        this.comment = comment;
        this.isMain = isMain;
    }

    @org.jetbrains.annotations.NotNull
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(@org.jetbrains.annotations.NotNull String phoneNumber) {
        this.phoneNumber = phoneNumber;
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

    /**
     * Assigns the same field that isMain() reads.
     */
    public void setMain(boolean main) {
        isMain = main;
    }
}
