/*
 * Terminal settings of the restaurant kept in its setup: which terminals are bound to which (for
 * example a terminal serving another one). Deleting a terminal removes its bindings on both sides.
 */
package resto.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.devices.Terminal;

@DataClassEntityField
public class TerminalsSettings {

    @NotNull
    private Map<Terminal, Set<Terminal>> terminalBindings = new HashMap<>();

    public TerminalsSettings() {
    }

    @NotNull
    public Map<Terminal, Set<Terminal>> getTerminalBindings() {
        return terminalBindings;
    }

    /**
     * Убирает все привязки терминала: его собственные и к нему.
     */
    public void removeBindingsForTerminal(@NotNull Terminal terminal) {
        terminalBindings.remove(terminal);
        for (Set<Terminal> bound : terminalBindings.values()) {
            bound.remove(terminal);
        }
    }
}
