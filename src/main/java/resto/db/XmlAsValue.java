/*
 * Wraps an XML string by value and, once at construction, records where the content of the root
 * tag begins and how long it is. The root tag is located by its first occurrence and its last
 * closing tag, and both positions are kept as offsets into the wrapped string.
 */
package resto.db;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;

/**
 * Обертка по значению для XML данных, с позицией и длиной содержимого внутри тега <b>rootTag</b>.
 */
public class XmlAsValue extends ByValue<String> {

    @NotNull
    private final String rootTag;
    private final int innerStartIndex;
    private final int innerLength;

    /**
     * Конструктор
     * @param rootTag  - корневой тег. Именно его необходимо найти при сворачивании XML к его содержимому.
     * @param xml      - xml-строка. Именно ее необходимо сохранять и передавать
     */
    public XmlAsValue(@NotNull String rootTag, @NotNull String xml) {
        super(xml);
        // A root tag longer than the whole string points to swapped arguments, so construction
        // stops before any search.
        if(rootTag.length() > xml.length()) {
            throw RestoException.format("Suspicious arguments: rootTag expected first, but xml found: %s", rootTag);
        }
        this.rootTag = rootTag;
        // The start offset is the position right after the first occurrence of rootTag anywhere in
        // the string; the length runs from there to one character before the last closing tag
        // "</rootTag>".
        this.innerStartIndex = indexStrict(xml.indexOf(rootTag)) + rootTag.length();
        this.innerLength = indexStrict(xml.lastIndexOf("</" + rootTag + ">")) - 1 - this.innerStartIndex ;
    }

    /**
     * Reads the rootTag field for its message, which is why the constructor assigns rootTag before
     * calling it.
     */
    private int indexStrict(int index) {
        if(index < 0) {
            throw RestoException.format("Root tag not found: '%s' in '%s'", rootTag, value());
        }
        return index;
    }

    /**
     * Оборачивает значение или возвращает null для null.
     *
     * @param  rootTag - корневой тег
     * @param  value   - данные для обёртки
     */
    @Nullable
    public static XmlAsValue nullSafeWrap(@NotNull String rootTag, @Nullable String value) {
        // Null input gives null instead of an exception from the constructor.
        return value == null ? null : wrap(rootTag, value);
    }
    @NotNull
    public static XmlAsValue wrap(@NotNull String rootTag, @NotNull String value) {
        return new XmlAsValue(rootTag, value);
    }

    @NotNull
    public String getRootTag() {
        return this.rootTag;
    }

    /** Относительный - от начала обернутой строки. */
    public int getInnerStartIndex() {
        return this.innerStartIndex;
    }

    /** Длина внутреннего содержимого. */
    public int getInnerLength() {
        return this.innerLength;
    }
}
