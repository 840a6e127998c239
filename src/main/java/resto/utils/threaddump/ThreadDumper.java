/*
 * Marks the classes that write thread dumps and memory statistics to the logs.
 */
package resto.utils.threaddump;

public interface ThreadDumper {
}
