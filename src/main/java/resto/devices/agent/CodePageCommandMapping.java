/*
 * Value object pairing a code page name with an optional command string. Two mappings are equal
 * only when both the code page and the command match.
 */
package resto.devices.agent;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

@DataClassEntityField
public class CodePageCommandMapping {
    @NotNull
    private String codePage;

    @Nullable
    private String command;

    @NotNull
    public String getCodePage() {
        return codePage;
    }

    @Nullable
    public String getCommand() {
        return command;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CodePageCommandMapping that = (CodePageCommandMapping) o;
        // codePage is dereferenced directly, while command is compared null-safely. Two mappings
        // with the same code page and null commands are equal.
        return codePage.equals(that.codePage) &&
            Objects.equals(command, that.command);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Objects.hash(codePage, command);
    }
}
