/*
 * Protocol version and model change ids that an APIv3 call result was written for, as a data class
 * inside RestApiCallResult.
 */
package resto.api.v3.protocol;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class ChangeSetContainer {
    @NotNull
    private String protocolVersion;
    @NotNull
    private Set<String> changeSet;

    @ConstructorWithoutArgs
    protected ChangeSetContainer() {
    }

    public ChangeSetContainer(@NotNull String protocolVersion, @NotNull Set<String> changeSet) {
        this.protocolVersion = protocolVersion;
        this.changeSet = changeSet;
    }
}
