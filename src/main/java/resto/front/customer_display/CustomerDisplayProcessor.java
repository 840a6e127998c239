/*
 * How a terminal drives its customer display: the terminal, and whether it works in fast food
 * mode (where the display follows the order being rung up) or table service mode.
 */
package resto.front.customer_display;

import org.jetbrains.annotations.NotNull;

import resto.devices.Terminal;

public class CustomerDisplayProcessor {

    @NotNull
    private final Terminal terminal;
    private final boolean fastFood;

    CustomerDisplayProcessor(@NotNull Terminal terminal, boolean fastFood) {
        this.terminal = terminal;
        this.fastFood = fastFood;
    }

    @NotNull
    public Terminal getTerminal() {
        return terminal;
    }

    public boolean isFastFood() {
        return fastFood;
    }
}
