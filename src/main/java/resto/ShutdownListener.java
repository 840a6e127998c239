/*
 * A component told when the server shuts down, to stop its threads and release what it holds.
 */
package resto;

public interface ShutdownListener {

    void onShutdown();
}
