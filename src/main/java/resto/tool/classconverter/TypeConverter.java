/*
 * What a target language's type converter tells the class converters: the words that can't be
 * used as names, and the names of its value types (which can't be null).
 */
package resto.tool.classconverter;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface TypeConverter {

    @NotNull
    Collection<String> getReservedWords();

    @NotNull
    Collection<String> getValueTypes();
}
