/*
 * A job the server's scheduler runs periodically.
 */
package resto.util.schedule;

public interface ScheduledJob {

    void execute();
}
