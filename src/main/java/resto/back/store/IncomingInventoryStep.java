/*
 * Steps of an incoming inventory, stored on the document as their number: INVALID (0) is never a
 * real step, FIRST (1) is the first count and SECOND (2) the count that gets processed.
 */
package resto.back.store;

public enum IncomingInventoryStep {
    INVALID(0),
    FIRST(1),
    SECOND(2);

    private final int step;

    IncomingInventoryStep(int step) {
        this.step = step;
    }

    public int getStep() {
        return step;
    }
}
