/*
 * Builds StAX stream and event readers from readers, byte streams, SAX input sources and strings.
 * All of them come from one XMLInputFactory kept per thread, with DTD support turned off. Each
 * method wraps the checked XMLStreamException in a RuntimeException. Each also logs the new
 * reader's class and identity hash at trace level before returning it.
 */
package resto.xml;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

import resto.utils.log4j.RestoLogger;

public class XmlInputStreamFactory {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Each thread gets its own factory because the StAX API does not require one instance to be
     * safe to share. With SUPPORT_DTD off, DTDs in the input are not processed.
     */
    private static final ThreadLocal<XMLInputFactory> FACTORY_THREAD_LOCAL = ThreadLocal.withInitial(() -> {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        return factory;
    });

    public static XMLStreamReader createReader(Reader reader) {
        try {
            XMLStreamReader result = FACTORY_THREAD_LOCAL.get().createXMLStreamReader(reader);
            traceResult(result);
            return result;
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    public static XMLStreamReader createReader(InputStream inputStream) {
        try {
            XMLStreamReader result = FACTORY_THREAD_LOCAL.get().createXMLStreamReader(inputStream);
            traceResult(result);
            return result;
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    public static XMLStreamReader createReader(InputSource inputSource) {
        // Copies the byte stream, character stream, public id and system id of the SAX source into
        // a StreamSource, which is the Source type the factory accepts.
        StreamSource streamSource = new StreamSource();
        streamSource.setInputStream(inputSource.getByteStream());
        streamSource.setReader(inputSource.getCharacterStream());
        streamSource.setPublicId(inputSource.getPublicId());
        streamSource.setSystemId(inputSource.getSystemId());
        try {
            XMLStreamReader result = FACTORY_THREAD_LOCAL.get().createXMLStreamReader(streamSource);
            traceResult(result);
            return result;
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The string is read through a StringReader, so its characters are used as given and no
     * encoding is detected from bytes.
     */
    public static XMLStreamReader createReader(String xml) {
        return createReader(new StringReader(xml));
    }

    public static XMLEventReader createFilteredReader(String xml) {
        try {
            XMLInputFactory factory = FACTORY_THREAD_LOCAL.get();
            XMLEventReader result = factory.createXMLEventReader(new StringReader(xml));
            // The unfiltered reader is the one traced. The caller gets the filtered wrapper, which
            // skips COMMENT events, so comments never reach the caller.
            traceResult(result);
            return factory.createFilteredReader(result, (event) -> event.getEventType() != XMLStreamConstants.COMMENT);
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    public static XMLEventReader createXmlEventReader(InputStream is) {
        try {
            XMLEventReader result = FACTORY_THREAD_LOCAL.get().createXMLEventReader(is);
            traceResult(result);
            return result;
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    public static XMLEventReader createXmlEventReader(String xml) {
        try {
            XMLEventReader result = FACTORY_THREAD_LOCAL.get().createXMLEventReader(new StringReader(xml));
            traceResult(result);
            return result;
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    private static void traceResult(XMLStreamReader result) {
        if (LOG.isTraceEnabled()) {
            // The isTraceEnabled check means the class name and identity hash are computed only
            // when tracing is on.
            LOG.trace.format("Returning new %s@%d", result.getClass().getSimpleName(), System.identityHashCode(result));
        }
    }

    /**
     * Same as the stream-reader version. A separate overload is needed because XMLStreamReader and
     * XMLEventReader share no common interface.
     */
    private static void traceResult(XMLEventReader result) {
        if (LOG.isTraceEnabled()) {
            LOG.trace.format("Returning new %s@%d", result.getClass().getSimpleName(), System.identityHashCode(result));
        }
    }

}
