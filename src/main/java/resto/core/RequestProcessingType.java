/*
 * How a request is handled while the server is starting: processed at once, refused, or held
 * until the start has finished.
 */
package resto.core;

public enum RequestProcessingType {
    PROCESS_WHILE_STARTING,
    REJECT_WHILE_STARTING,
    AWAIT_STARTED
}
