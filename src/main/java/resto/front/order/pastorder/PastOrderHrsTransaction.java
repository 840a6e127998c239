/*
 * Mutable holder for three guest-related strings: guest name, guest HRS identifier and room
 * number. It is filled either through the three-argument constructor or through the setters after
 * the no-argument constructor. No method checks, trims or links the values, so each field holds
 * exactly what was last passed in.
 */
package resto.front.order.pastorder;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class PastOrderHrsTransaction {

    @NotNull
    private String guestName;

    @NotNull
    private String guestHrsIdentifier;

    @NotNull
    private String roomNumber;

    @ConstructorWithoutArgs
    protected PastOrderHrsTransaction() {
        // All three fields start null here even though they are marked NotNull, so the getters
        // return null until each setter has run.
        guestName = null;
        guestHrsIdentifier = null;
        roomNumber = null;
    }

    /**
     * The arguments are stored as given; the JetBrains NotNull markers only guide static analysis
     * and do not reject null at run time.
     */
    public PastOrderHrsTransaction(@NotNull String guestName, @NotNull String guestHrsIdentifier, @NotNull String roomNumber) {
        this.guestName = guestName;
        this.guestHrsIdentifier = guestHrsIdentifier;
        this.roomNumber = roomNumber;
    }

    @NotNull
    public String getGuestName() {
        return guestName;
    }

    /**
     * Each setter replaces one field independently, so changing the room number leaves the guest
     * name and identifier as they were.
     */
    public void setGuestName(@NotNull String guestName) {
        this.guestName = guestName;
    }

    @NotNull
    public String getGuestHrsIdentifier() {
        return guestHrsIdentifier;
    }

    public void setGuestHrsIdentifier(@NotNull String guestHrsIdentifier) {
        this.guestHrsIdentifier = guestHrsIdentifier;
    }

    @NotNull
    public String getRoomNumber() {
        return roomNumber;
    }

    public void setRoomNumber(@NotNull String roomNumber) {
        this.roomNumber = roomNumber;
    }
}
