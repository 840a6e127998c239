/*
 * Turns parsed Javadoc of Java classes and members into C# XML documentation lines. convertJavadoc
 * sorts block tags by whether their name is in CSHARP_UNSUPPORTED_BLOCK_TAGS: those become plain
 * "label: text" lines inside the summary, next to the prefix and description, and the rest become
 * param, returns, exception or see elements after it. Tag conversion calls back into the inherited
 * convertDescription, and link targets are checked by reflection, so only resto classes accepted
 * by CSharpEntitiesConverter get Resto.Data cref references. Every emitted line starts with
 * indent, which setIndent extends with "/// ".
 */
package resto.tool.classconverter.csharp;

import com.github.javaparser.javadoc.Javadoc;
import com.github.javaparser.javadoc.JavadocBlockTag;
import com.github.javaparser.javadoc.description.JavadocInlineTag;

import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.tool.classconverter.csharp.entities.CSharpEntitiesConverter;
import resto.tool.classconverter.javasource.JavadocConverter;
import resto.utils.exceptions.EnumNotImplementedException;
import resto.utils.reflect.ReflectionUtil;

public class CSharpJavadocConverter extends JavadocConverter {
    /**
     * Group 1 is a qualified name starting with "resto.", group 3 its last segment, group 5 the
     * member after '#', and group 6 an optional parameter list; "resto.data.Order#getId()" gives
     * "resto.data.Order", "Order", "getId", "()", while "#total" leaves groups 1 and 3 null. Both
     * parts are optional, so even blank content matches with every group null.
     */
    private static final Pattern FULL_CLASS_NAME_AND_OR_MEMBER_PATTERN = Pattern.compile("\\s*(resto\\.([a-zA-Z\\d_$]+\\.)*([a-zA-Z\\d_$]+))?(#([a-zA-Z\\d_$]+)(\\s*\\(.*\\)\\s*)?)?");
    /**
     * Group 1 is the href text as written, group 2 the anchor text; the whole content must be one
     * anchor for a match.
     */
    private static final Pattern HTML_A_TAG_PATTERN = Pattern.compile("\\s*<a\\s+href\\s*=\\s*(.+)\\s*>\\s*(.*)\\s*</a>\\s*");

    /**
     * Keys are Javadoc tag names and values the labels that prefix their text; a key here sends
     * the tag into the summary instead of the block section after it.
     */
    private static final Map<String, String> CSHARP_UNSUPPORTED_BLOCK_TAGS = new HashMap<>();

    static {
        CSHARP_UNSUPPORTED_BLOCK_TAGS.put("apiNote", "api note: ");
        CSHARP_UNSUPPORTED_BLOCK_TAGS.put("author", "author: ");
        CSHARP_UNSUPPORTED_BLOCK_TAGS.put("deprecated", "deprecated: ");
        CSHARP_UNSUPPORTED_BLOCK_TAGS.put("implNote", "impl note: ");
        CSHARP_UNSUPPORTED_BLOCK_TAGS.put("serial", "serial: ");
        CSHARP_UNSUPPORTED_BLOCK_TAGS.put("serialData", "serial data: ");
        CSHARP_UNSUPPORTED_BLOCK_TAGS.put("serialField", "serial field: ");
        CSHARP_UNSUPPORTED_BLOCK_TAGS.put("since", "since: ");
        CSHARP_UNSUPPORTED_BLOCK_TAGS.put("version", "version: ");
    }

    public CSharpJavadocConverter() { }

    @NotNull
    @Override
    protected String convertJavadoc(@Nullable Javadoc javadoc, @Nullable String prefix, @NotNull Class<?> cls, @Nullable Member member) {
        StringBuilder sb = new StringBuilder();

        String description = "";
        List<JavadocBlockTag> supportedBlockTags = new ArrayList<>();
        List<JavadocBlockTag> unsupportedBlockTags = new ArrayList<>();
        if (javadoc != null) {
            description = convertDescription(javadoc.getDescription(), cls, member);

            for (JavadocBlockTag tag : javadoc.getBlockTags()) {
                if (CSHARP_UNSUPPORTED_BLOCK_TAGS.containsKey(tag.getTagName())) {
                    unsupportedBlockTags.add(tag);
                } else {
                    supportedBlockTags.add(tag);
                }
            }
        }

        // Drops whichever of prefix and description repeats the other: prefix "Order id." with
        // description "Order id. Unique." clears the prefix, and an empty description always takes
        // the first branch.
        if (prefix != null) {
            if (prefix.startsWith(description)) {
                description = "";
            }
            else if (description.startsWith(prefix)) {
                prefix = "";
            }
        }

        // A summary is written even with no text when tags that C# has no element for must be
        // shown.
        boolean hasSummary = StringUtils.hasText(description) ||
                             StringUtils.hasText(prefix) ||
                             !unsupportedBlockTags.isEmpty();
        if (hasSummary) {
            List<String> summaryParts = new ArrayList<>();

            summaryParts.add("<summary>");
            summaryParts.add(prefix);
            summaryParts.add(description);
            for (JavadocBlockTag blockTag : unsupportedBlockTags) {
                summaryParts.add(convertBlockTag(blockTag, cls, member));
            }
            summaryParts.add("</summary>");

            sb.append(indent);
            // Empty parts, such as a prefix or description cleared above, are filtered out so no
            // blank "///" lines appear; each kept part goes on its own indented line.
            sb.append(summaryParts.stream()
                    .filter(StringUtils::hasText)
                    .collect(Collectors.joining(LINE_SEPARATOR + indent)));
        }
        // The separator only goes between the two sections, so the result never ends with a line
        // break and is empty when there is nothing to write.
        if (hasSummary && !supportedBlockTags.isEmpty()) {
            sb.append(LINE_SEPARATOR);
        }

        if (!supportedBlockTags.isEmpty()) {
            sb.append(indent);
            sb.append(supportedBlockTags.stream()
                    .map(blockTag -> convertBlockTag(blockTag, cls, member))
                    .collect(Collectors.joining(LINE_SEPARATOR + indent)));
        }

        return sb.toString();
    }

    @NotNull
    @Override
    protected String convertInlineTag(@NotNull JavadocInlineTag inlineTag, @NotNull Class<?> cls, @Nullable Member member) {
        // Leading whitespace is trimmed before the content is split into lines, so "{@code  x}"
        // yields "<c>x</c>".
        String tagContent = splitToLines(StringUtils.trimLeadingWhitespace(inlineTag.getContent()));

        JavadocInlineTag.Type tagType = inlineTag.getType();
        switch (tagType) {
            // These tags have no C# form and stop the whole conversion, naming the class and
            // member in the message.
            case UNKNOWN:
            case SYSTEM_PROPERTY: {
                throw RestoException.format("Unsupported inline tag is used in Javadoc of %s. Tag: @%s",
                        cls.getName() + (member == null ? "" : "#" + member.getName()), inlineTag.getName());
            }
            case CODE: {
                return String.format("<c>%s</c>", tagContent);
            }
            // Kept in Javadoc syntax, since the output has no counterpart for it.
            case DOC_ROOT: {
                return String.format("{@docRoot %s}", tagContent);
            }
            case INHERIT_DOC: {
                // The tag content is ignored; only a fixed pointer to the base documentation is
                // written.
                return "<seealso cref=\"base class or interface documentation\"/>";
            }
            case LITERAL: {
                return tagContent;
            }
            case VALUE: {
                return String.format("<see cref=%s/>", wrapWithQuotes(tagContent));
            }
            // Both forms give the same output, since the see element has no plain-text variant.
            case LINK:
            case LINKPLAIN: {
                return convertSeeOrLinkTagContent(tagContent, cls);
            }
        }

        // Reached only for enum constants this switch does not list.
        throw new EnumNotImplementedException(tagType);
    }

    @NotNull @SuppressWarnings("ConstantConditions")
    @Override
    protected String convertBlockTag(@NotNull JavadocBlockTag blockTag, @NotNull Class<?> cls, @Nullable Member member) {
        JavadocBlockTag.Type type = blockTag.getType();

        StringBuilder sb = new StringBuilder();
        switch (type) {
            // These types all take their label from the map, so a tag of one of these types whose
            // name is not a key there throws instead.
            case UNKNOWN:
            case AUTHOR:
            case SERIAL:
            case SERIAL_DATA:
            case SERIAL_FIELD:
            case SINCE:
            case VERSION: {
                String convertedTagName = CSHARP_UNSUPPORTED_BLOCK_TAGS.get(blockTag.getTagName());
                if (convertedTagName == null) {
                    throw RestoException.format("Unsupported block tag is used in Javadoc of %s. Tag: @%s",
                            cls.getName() + (member == null ? "" : "#" + member.getName()), blockTag.getTagName());
                }
                sb.append(convertedTagName);
                sb.append(convertDescription(blockTag.getContent(), cls, member));
                return sb.toString();
            }
            // "deprecated" is also a map key, which only routes the tag into the summary; its text
            // is built here, for example "deprecated: Order#total is deprecated in Java code (use
            // sum)".
            case DEPRECATED: {
                sb.append("deprecated: ");
                sb.append(cls.getSimpleName()).append(member == null ? "" : "#" + member.getName());
                sb.append(" is deprecated in Java code");
                if (!blockTag.getContent().isEmpty()) {
                    sb.append(String.format(" (%s)", convertDescription(blockTag.getContent(), cls, member)));
                }
                return sb.toString();
            }
            case PARAM: {
                // A param tag without a name still produces an element, with an empty name.
                sb.append(String.format("<param name=%s>%s</param>",
                        wrapWithQuotes(blockTag.getName().orElse("")),
                        convertDescription(blockTag.getContent(), cls, member)));
                return sb.toString();
            }
            case RETURN: {
                sb.append(String.format("<returns>%s</returns>",
                        convertDescription(blockTag.getContent(), cls, member)));
                return sb.toString();
            }
            case THROWS:
            case EXCEPTION: {
                sb.append(String.format("<exception cref=%s>%s</exception>",
                        wrapWithQuotes(blockTag.getName().orElse("")),
                        convertDescription(blockTag.getContent(), cls, member)));
                return sb.toString();
            }
            case SEE: {
                // The content first goes through convertDescription, so link conversion works on
                // already converted text.
                sb.append(convertSeeOrLinkTagContent(convertDescription(blockTag.getContent(), cls, member), cls));
                return sb.toString();
            }
        }

        throw new EnumNotImplementedException(type);
    }

    @Override
    public void setIndent(@NotNull String indent) {
        // Each line of output thereby begins as a C# documentation comment line.
        super.setIndent(indent + "/// ");
    }

    @NotNull
    private static String convertSeeOrLinkTagContent(@NotNull String tagContent, @NotNull Class<?> convertedClass) {
        Matcher matcher = FULL_CLASS_NAME_AND_OR_MEMBER_PATTERN.matcher(tagContent);
        // matches requires the whole content to fit the pattern; otherwise the anchor form and
        // then the default are tried.
        if (matcher.matches()) {
            String fullClassName = matcher.group(1);
            String className = matcher.group(3);
            String memberName = matcher.group(5);
            String methodParams = matcher.group(6);

            Class<?> linkedClass = null;
            if (fullClassName != null) {
                // Any failure to load the class, including linkage errors, falls back to the raw
                // text instead of failing the conversion.
                try {
                    linkedClass = Class.forName(fullClassName);
                }
                catch (Throwable t) {
                    return convertSeeOrLinkTagContentByDefault(tagContent);
                }
                // Only data classes that the entity converter accepts get a Resto.Data reference;
                // others keep the raw text.
                if (!CSharpEntitiesConverter.isConvertibleDataClass(linkedClass)) {
                    return convertSeeOrLinkTagContentByDefault(tagContent);
                }
            }

            // The package is dropped: "resto.data.Order" becomes "Resto.Data.Order".
            if (linkedClass != null && memberName == null) {
                return String.format("<see cref=\"Resto.Data.%s\"/>", className);
            }

            // A member without a class refers to the class being converted; methods keep the raw
            // text, while other members get "Resto.Data.<Class>.<member>".
            if (linkedClass == null && memberName != null) {
                return isMethod(memberName, methodParams, convertedClass) ?
                        convertSeeOrLinkTagContentByDefault(tagContent) :
                        String.format("<see cref=\"Resto.Data.%s.%s\"/>", convertedClass.getSimpleName(), memberName);
            }

            // Same rule as above, but the member is looked up in and named after the linked class.
            if (linkedClass != null && memberName != null) {
                return isMethod(memberName, methodParams, linkedClass) ?
                        convertSeeOrLinkTagContentByDefault(tagContent) :
                        String.format("<see cref=\"Resto.Data.%s.%s\"/>", className, memberName);
            }
        }

        matcher = HTML_A_TAG_PATTERN.matcher(tagContent);
        if (matcher.matches()) {
            // The anchor text is kept as is and the href is quoted for the attribute.
            String href = wrapWithQuotes(matcher.group(1));
            String text = matcher.group(2);
            return String.format("<see href=%s>%s</see>", href, text);
        }

        return convertSeeOrLinkTagContentByDefault(tagContent);
    }

    private static String convertSeeOrLinkTagContentByDefault(@NotNull String tagContent) {
        return String.format("<see cref=%s/>", wrapWithQuotes(tagContent));
    }

    /**
     * Any non-blank parameter list, even "()", marks a method; otherwise a method of that name
     * anywhere in the class's method set does, so a field sharing a name with a method counts as a
     * method.
     */
    private static boolean isMethod(@NotNull String memberName, @Nullable String methodParams, @NotNull Class<?> cls) {
        return StringUtils.hasText(methodParams) ||
               ReflectionUtil.getAllMethods(cls).stream()
                    .anyMatch(method -> method.getName().equals(memberName));
    }
}
