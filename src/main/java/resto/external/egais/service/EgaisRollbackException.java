/*
 * Thrown inside a transaction only to roll it back when a save did not succeed; the caller
 * catches it and returns the result it already has.
 */
package resto.external.egais.service;

import resto.RestoException;

public class EgaisRollbackException extends RestoException {

    public EgaisRollbackException() {
        super("Rollback requested");
    }
}
