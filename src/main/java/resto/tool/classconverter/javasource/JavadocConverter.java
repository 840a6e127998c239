/*
 * Turns parsed Javadoc into comment text for generated source, with subclasses deciding how a
 * whole comment, an inline tag and a block tag are rendered. The base class walks a description's
 * snippets and inline tags in order, re-indenting snippet lines and starting each inline tag on a
 * fresh line. Every line break it emits is followed by the shared indent, so setIndent must be
 * called before converting for that indent to apply.
 */
package resto.tool.classconverter.javasource;

import com.github.javaparser.javadoc.Javadoc;
import com.github.javaparser.javadoc.JavadocBlockTag;
import com.github.javaparser.javadoc.description.JavadocDescription;
import com.github.javaparser.javadoc.description.JavadocDescriptionElement;
import com.github.javaparser.javadoc.description.JavadocInlineTag;
import com.github.javaparser.javadoc.description.JavadocSnippet;

import java.lang.reflect.Member;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;

public abstract class JavadocConverter {
    protected static final String LINE_SEPARATOR = System.getProperty("line.separator", "\r\n");
    /**
     * Appended after each line separator emitted by splitToLines and convertDescription.
     */
    @NotNull protected String indent = ""; // a string, that should be placed before each line of source code

    /*
     * Abstract methods
     */
    @NotNull protected abstract String convertJavadoc(@Nullable Javadoc javadoc, @Nullable String initialIndent,
                                         @NotNull Class<?> cls, @Nullable Member member);
    @NotNull protected abstract String convertInlineTag(@NotNull JavadocInlineTag inlineTag,
                                           @NotNull Class<?> cls, @Nullable Member member);
    @NotNull protected abstract String convertBlockTag(@NotNull JavadocBlockTag blockTag,
                                          @NotNull Class<?> cls, @Nullable Member member);

    /*
     * Default implementations of protected methods
     */
    @NotNull
    protected String convertDescription(@NotNull JavadocDescription javadocDescription,
                                        @NotNull Class<?> cls, @Nullable Member member) {
        StringBuilder sb = new StringBuilder();
        // Only snippets and inline tags are accepted; any other element type throws rather than
        // being dropped.
        for (JavadocDescriptionElement element: javadocDescription.getElements()) {
            if (element instanceof JavadocSnippet) {
                sb.append(splitToLines(element.toText()));
            } else if (element instanceof JavadocInlineTag) {
                // A line break is added only when text precedes the tag and does not already end
                // in whitespace, so a tag that opens the description or follows a space stays
                // where it is.
                if (sb.length() > 0 && !Character.isWhitespace(sb.charAt(sb.length() - 1))) {
                    sb.append(LINE_SEPARATOR).append(indent); // inline tags should be placed from the new line
                }
                sb.append(convertInlineTag((JavadocInlineTag) element, cls, member));
            } else {
                throw RestoException.format("Unexpected JavadocDescriptionElement type found: %s", element.getClass());
            }
        }
        return sb.toString();
    }

    @NotNull
    protected String splitToLines(@NotNull String text) {
        // The separator is used as a regex, so a text with "\n" breaks is left untouched when the
        // separator is "\r\n".
        return text.replaceAll(LINE_SEPARATOR, LINE_SEPARATOR + indent);
    }

    protected static String wrapWithQuotes(@NotNull String text) {
        // Quotes are added unless the text both starts and ends with a quote: abc becomes "abc"
        // and an empty text becomes "". A lone " counts as both ends and is returned unchanged.
        return text.isEmpty() || '"' != text.charAt(0) || '"' != text.charAt(text.length() - 1)
                ? "\"" + text + "\"" : text;
    }

    /*
     * Getters / setters
     */
    public void setIndent(@NotNull String indent) {
        this.indent = indent;
    }
}
