/*
 * A printer installed on the agent's computer, as listed by the agent.
 */
package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class PrinterInfo {
    private String name;

    @ConstructorWithoutArgs(publicInSharp = true)
    public PrinterInfo() {
    }
}
