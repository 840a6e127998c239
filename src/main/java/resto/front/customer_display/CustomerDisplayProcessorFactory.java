/*
 * Creates the customer display processor of a terminal for its working mode.
 */
package resto.front.customer_display;

import org.jetbrains.annotations.NotNull;

import resto.devices.Terminal;

public final class CustomerDisplayProcessorFactory {

    private CustomerDisplayProcessorFactory() {
    }

    @NotNull
    public static CustomerDisplayProcessor getInstance(@NotNull Terminal terminal, boolean fastFood) {
        return new CustomerDisplayProcessor(terminal, fastFood);
    }
}
