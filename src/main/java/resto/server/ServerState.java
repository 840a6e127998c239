/*
 * States of the server's life cycle, from creation through the licence wait and the start to
 * the stop; EMERGENCY is a started server switched to emergency mode.
 */
package resto.server;

public enum ServerState {
    NEW,
    WAITING_LICENSE,
    STARTING,
    STARTED_SUCCESSFULLY,
    START_FAILED,
    EMERGENCY,
    STOPPING,
    STOPPED
}
