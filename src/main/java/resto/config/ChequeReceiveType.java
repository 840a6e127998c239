/*
 * How the guest receives a cheque.
 */
package resto.config;

public enum ChequeReceiveType {
    PRINT
}
