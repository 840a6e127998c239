/*
 * The server's life cycle as a service: start (now or in the background), state, waiting for the
 * start, shutdown and its listeners, the gate requests pass before they are processed, and the
 * server's scheduler.
 */
package resto.core;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;

import resto.RestoProperties;
import resto.ShutdownListener;
import resto.server.ServerState;

public interface RuntimeManager {

    void startupLater(boolean checkLicense);

    void startupNow(boolean checkLicense);

    void shutdown();

    void addShutdownListener(ShutdownListener listener);

    ServerState getState();

    boolean isStarting();

    boolean isStarted();

    boolean isStartFailed();

    boolean isStopped();

    /**
     * Started and not shutting down.
     */
    boolean isWorking();

    void assertWorking();

    /**
     * Waits for the end of the start; true when the server started successfully.
     */
    boolean waitStarted();

    /**
     * Lets the request through, refuses it or waits for the start, by the server state, the
     * licence and the kind of request.
     */
    void assertStarted(RequestProcessingInfo info);

    Throwable getStartError();

    Date getStartTime();

    boolean isLicenseCheckEnabled();

    String getCompanyName();

    RestoProperties getProperties();

    ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period);

    void setClientPeriodStartDate(Date date);
}
