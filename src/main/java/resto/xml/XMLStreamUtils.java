/*
 * Positioning helpers for StAX stream readers used by the XML converters. An element's value is
 * read from its start element and leaves the reader on its end element; these helpers move from
 * one element to the next.
 */
package resto.xml;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import resto.RestoException;

public class XMLStreamUtils {

    private XMLStreamUtils() {
    }

    /**
     * Moves to the start of the next element unless the reader already stands on one.
     */
    public static void findElement(XMLStreamReader reader) throws XMLStreamException {
        while (!reader.isStartElement()) {
            if (!reader.hasNext()) {
                throw RestoException.format("XML element expected");
            }
            reader.next();
        }
    }

    /**
     * From the start of an element moves to the start of its first child element and returns
     * true, or to the element's end and returns false.
     */
    public static boolean findFirstChild(XMLStreamReader reader) throws XMLStreamException {
        return nextElementEvent(reader);
    }

    /**
     * Checks that the reader stands on the start of a child element before it is read.
     */
    public static void startElementProcessing(XMLStreamReader reader) {
        if (!reader.isStartElement()) {
            throw RestoException.format("XML element expected, event %s found", reader.getEventType());
        }
    }

    /**
     * Called on the end of a child element that has been read: moves to the start of the next
     * sibling and returns true, or to the end of the parent and returns false.
     */
    public static boolean endElementProcessing(XMLStreamReader reader) throws XMLStreamException {
        return nextElementEvent(reader);
    }

    private static boolean nextElementEvent(XMLStreamReader reader) throws XMLStreamException {
        while (true) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                return true;
            }
            if (event == XMLStreamConstants.END_ELEMENT) {
                return false;
            }
            if (event == XMLStreamConstants.END_DOCUMENT) {
                throw RestoException.format("Unexpected end of XML document");
            }
        }
    }
}
