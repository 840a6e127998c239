/*
 * Marks a class of static methods that create and save user events (audit events) of one area.
 */
package resto.event;

public interface UserEventFactory {
}
