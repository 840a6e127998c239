/*
 * The session of a user logged in through a terminal.
 */
package resto.caller;

public interface UserSession {

    /**
     * True when the user logged in with a PIN code, false when with a card.
     */
    boolean isLoggedByPin();
}
