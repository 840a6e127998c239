/*
 * Builds StAX stream writers over character writers and byte streams (UTF-8). They come from one
 * XMLOutputFactory kept per thread; the checked XMLStreamException is wrapped in a
 * RuntimeException, as XmlInputStreamFactory does for readers.
 */
package resto.xml;

import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import resto.utils.log4j.RestoLogger;

public class XmlOutputStreamFactory {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final ThreadLocal<XMLOutputFactory> FACTORY_THREAD_LOCAL = ThreadLocal.withInitial(XMLOutputFactory::newInstance);

    public static XMLStreamWriter createWriter(Writer writer) {
        try {
            XMLStreamWriter result = FACTORY_THREAD_LOCAL.get().createXMLStreamWriter(writer);
            traceResult(result);
            return result;
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    public static XMLStreamWriter createWriter(OutputStream outputStream) {
        try {
            XMLStreamWriter result = FACTORY_THREAD_LOCAL.get().createXMLStreamWriter(outputStream, StandardCharsets.UTF_8.name());
            traceResult(result);
            return result;
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    private static void traceResult(XMLStreamWriter result) {
        if (LOG.isTraceEnabled()) {
            LOG.trace.format("Returning new %s@%d", result.getClass().getSimpleName(), System.identityHashCode(result));
        }
    }
}
