/*
 * Information a printer reports about itself while running; cash registers extend it with their
 * fiscal data.
 */
package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class PrinterRuntimeInfo {

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PrinterRuntimeInfo() {
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
