/*
 * XML cache that keeps the XML in the holder when the holder is enabled and otherwise writes it anew
 * for each request.
 */
package resto.db;

import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.xml.XmlOutputStreamFactory;

/**
 * Serves an entity's XML form, written under root tag "r", keyed by its id. get reads the holder
 * only while it is enabled; otherwise it writes the XML with the XMLConverter and stores it in the
 * holder. remove drops the stored XML for an entity, so its next get writes it again.
 */
public class OptionalXmlCache<T extends Entity> implements XmlCache<T> {

    @NotNull
    private final XmlCacheHolder holder;
    @NotNull
    private final XMLConverter<?, ?> xmlConverter;

    public OptionalXmlCache(@NotNull XmlCacheHolder holder, @NotNull XMLConverter<?, ?> xmlConverter) {
        this.holder = holder;
        this.xmlConverter = xmlConverter;
    }

    @NotNull
    @Override
    public String get(@NotNull T entity, @NotNull Class<? super T> declaredClass) {
        // While the holder is disabled, it is never read, so each get writes fresh XML.
        if (holder.isEnabled()) {
            String xml = holder.get(entity.getId());
            if (xml != null) {
                return xml;
            }
        }
        // Reached on a miss and whenever the holder is disabled; the new XML is put into the
        // holder in both cases.
        String xml = write(entity, declaredClass);
        holder.put(entity.getId(), xml);
        return xml;
    }

    @SuppressWarnings("unchecked")
    private String write(T entity, Class<? super T> declaredClass) {
        StringWriter w = new StringWriter();
        try {
            XMLStreamWriter xmlWriter = XmlOutputStreamFactory.createWriter(w);
            // A fresh InternalEntitiesCache per document means each entity's body appears in full
            // the first time within this XML.
            xmlConverter.writeWithTag((Class<Object>) declaredClass, xmlWriter, entity, "r",
                    new InternalEntitiesCache<>(), EntitiesCutoffStrategies.getByValueCachedEntityStrategy());
            xmlWriter.writeEndDocument();
            xmlWriter.close();
        } catch (XMLStreamException e) {
            // The checked stream error is rethrown unchecked, naming the entity.
            throw RestoException.wrap(e).format("Cannot write %s", entity);
        }
        return w.toString();
    }

    @Override
    public void remove(@NotNull T entity) {
        holder.remove(entity.getId());
    }
}
