/*
 * Thrown when the lines of a waybill and of its registration ticket (InformB) cannot be matched
 * by their identities.
 */
package resto.external.egais.transfer.handlers;

import resto.RestoException;

public class EgaisIdentityMatchException extends RestoException {

    public EgaisIdentityMatchException(String message) {
        super(message);
    }
}
