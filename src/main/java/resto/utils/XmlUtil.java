/*
 * Turns dom4j documents to and from text, edits W3C DOM documents by tag name, and finds, removes
 * or replaces code points that XML 1.0 does not allow. Text goes through parseXml into a dom4j
 * Document, may be reworked by replaceElementWithList, and is written back out with asXml. The DOM
 * helpers treat the first element with a tag anywhere under the root as the single one. All code
 * point helpers share the XMLChar.isValid test and return valid input unchanged.
 */
package resto.utils;

import com.sun.xml.fastinfoset.org.apache.xerces.util.XMLChar;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.dom.DOMElement;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.STAXEventReader;
import org.dom4j.io.XMLWriter;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import resto.RestoException;
import resto.xml.XmlInputStreamFactory;

public class XmlUtil {

    @NotNull
    public static String asXml(Document document, OutputFormat format) {
        String resultXml;
        try {
            StringWriter out = new StringWriter();
            XMLWriter writer = new XMLWriter(out, format);
            writer.write(document);
            writer.flush();
            resultXml = out.toString();
        } catch (IOException e) {
            throw new RuntimeException("IOException while generating textual representation: " + e.getMessage(), e);
        }

        return resultXml;
    }

    @NotNull
    public static String asXmlConverter(Document document, boolean noDeclaration) {
        OutputFormat format = new OutputFormat();
        format.setSuppressDeclaration(noDeclaration);
        // Empty elements come out as an open and a close tag, not the short self-closing form.
        format.setExpandEmptyElements(true);
        return asXml(document, format);
    }

    public static Document parseXml(String xmlContent) {
        try {
            // Reads with the StAX event reader from the reader that XmlInputStreamFactory builds
            // for the content; on a stream error the message quotes at most the first 300
            // characters of the content.
            return new STAXEventReader().readDocument(XmlInputStreamFactory.createFilteredReader(xmlContent));
        } catch (XMLStreamException e) {
            throw RestoException.wrap(e).format("Error parsing xml %s", StringUtils.abbreviate(xmlContent, 300));
        }
    }

    /**
     * Проставляет контент у тега который должен быть один (нужно при работе с DOM API).
     * Если такого тега нет  -  создается
     */
    public static void setContentForSingletonTag(org.w3c.dom.Document document, String tagName, String tagContent) {
        // getElementsByTagName matches at any depth under the root in document order, so item(0)
        // is the first match even if nested; a newly made tag is always appended directly to the
        // root.
        NodeList nodeList = document.getDocumentElement().getElementsByTagName(tagName);
        Node node;
        if ((nodeList == null) || (nodeList.getLength() == 0)) {
            node = document.createElement(tagName);
            document.getDocumentElement().appendChild(node);
        } else {
            node = nodeList.item(0);
        }
        node.setTextContent(tagContent);
    }

    /**
     * Finds or creates the tag the same way as setContentForSingletonTag, then sets or overwrites
     * one attribute and leaves the tag's content alone.
     */
    public static void setAttrForSingletonTag(org.w3c.dom.Document document, String tagName, String name, String value) {
        NodeList nodeList = document.getDocumentElement().getElementsByTagName(tagName);
        Node node;
        if ((nodeList == null) || (nodeList.getLength() == 0)) {
            node = document.createElement(tagName);
            document.getDocumentElement().appendChild(node);
        } else {
            node = nodeList.item(0);
        }
        ((Element) node).setAttribute(name, value);
    }

    /**
     * Возвращает контент у тега который должен быть один (нужно при работе с DOM API)
     */
    public static String getSingletonTagContent(org.w3c.dom.Document document, String tagName, String defaultValue) {
        NodeList nodeList = document.getDocumentElement().getElementsByTagName(tagName);
        if ((nodeList == null) || (nodeList.getLength() == 0)) {
            return defaultValue;
        } else {
            // getTextContent joins the text of all descendants, so a tag with child elements
            // yields their text run together.
            return nodeList.item(0).getTextContent();
        }
    }

    public static List<String> getAllTagsContent(org.w3c.dom.Document document, String tagName) {
        NodeList nodeList = document.getDocumentElement().getElementsByTagName(tagName);
        List<String> r = new ArrayList<>(nodeList.getLength());
        for(int i = 0; i < nodeList.getLength(); i++) {
            r.add(nodeList.item(i).getTextContent());
        }
        return r;
    }

    public static void deleteNodes(org.w3c.dom.Document document, String tagName) {
        // Unlike the methods above, this searches from the document itself, so the root element
        // can match too.
        NodeList nodeList = document.getElementsByTagName(tagName);
        Node node;
        // список "живой", поэтому обходим с конца
        for (int i = nodeList.getLength() - 1; i >= 0; i--) {
            node = nodeList.item(i);
            node.getParentNode().removeChild(node);
        }
    }

    public static void renameNodes(org.w3c.dom.Document document, String oldTagName, String newTagName) {
        NodeList nodeList = document.getElementsByTagName(oldTagName);
        Node node;
        // список "живой", поэтому обходим с конца
        for (int i = nodeList.getLength() - 1; i >= 0; i--) {
            node = nodeList.item(i);
            document.renameNode(node, null, newTagName);
        }
    }

    /**
     * Добавляет <newName><i cls="...">текст</i></newName> в документ вместо /r/oldName и убирает oldName.
     * Атрибут cls и текст берутся из oldName.
     */
    public static Document replaceElementWithList(String xmlContent, String oldName, String newName) {
        Document document = parseXml(xmlContent);
        // The path finds oldName only as a direct child of a root named r; otherwise the parsed
        // document comes back unchanged.
        org.dom4j.Node oldNode = document.selectSingleNode("/r/" + oldName);
        if (oldNode != null && (oldNode instanceof org.dom4j.Element)) {
            DOMElement newElement = new DOMElement(newName);
            DOMElement newWrapper = new DOMElement("i");
            newElement.add(newWrapper);
            Attribute cls = ((org.dom4j.Element) oldNode).attribute("cls");
            if ((cls != null) && (cls.getStringValue() != null)) {
                // cls is copied only when oldName has it, so the i element may have no attribute.
                newWrapper.addAttribute("cls", cls.getStringValue());
            }
            newWrapper.setText(oldNode.getText());
            oldNode.detach();
            // The new element goes last among the root's children, not where oldName stood.
            document.getRootElement().add(newElement);
        }
        return document;
    }

    @Contract(value = "null -> null; !null -> !null", pure = true)
    @Nullable
    public static String cleanNonValidCodePointsForXml10(@Nullable String input) {
        if (input == null) {
            return null;
        }
        // When every code point is valid, the same String instance is returned without copying.
        if (getFirstInvalidCodePointForXml10(input).isEmpty()) {
            return input;
        }
        // Invalid code points are dropped, so U+0001 between a and b leaves "ab".
        int[] array = input.codePoints()
                .filter(XMLChar::isValid)
                .toArray();
        return new String(array, 0, array.length);
    }

    @Contract(value = "null -> null; !null -> !null", pure = true)
    @Nullable
    public static String replaceNonValidCodePointsForXml10(@Nullable String input) {
        if (input == null) {
            return null;
        }
        if (getFirstInvalidCodePointForXml10(input).isEmpty()) {
            return input;
        }
        int[] array = input.codePoints()
                .map(i -> (XMLChar.isValid(i)) ? i : Util.SUBSTITUTE_CHAR)
                .toArray();
        return new String(array, 0, array.length);
    }

    @NotNull
    public static OptionalInt getFirstInvalidCodePointForXml10(@Nullable String input) {
        // The result holds the offending code point's value, not its index; null and fully valid
        // input both give an empty result.
        return (input == null) ? OptionalInt.empty() :
                input.codePoints()
                .filter(c -> !XMLChar.isValid(c))
                .findFirst();
    }
}
