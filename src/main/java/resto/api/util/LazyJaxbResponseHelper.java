/*
 * Builds response bodies whose data is produced only when JAX-RS starts writing the response:
 * the returned stream, on its first read, calls the data supplier, marshals the result to XML with
 * JAXB and then runs the finalizer (for example to close the Hibernate session the supplier
 * opened), so lazily loaded data stays reachable while it is marshalled.
 */
package resto.api.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;

public class LazyJaxbResponseHelper {

    private final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<>();

    @NotNull
    public <T> InputStream getResponseStream(@NotNull Supplier<T> dataSupplier, @NotNull Runnable finalizer) {
        return new InputStream() {
            @Nullable
            private InputStream delegate;

            @Override
            public int read() throws IOException {
                return getDelegate().read();
            }

            @Override
            public int read(@NotNull byte[] b, int off, int len) throws IOException {
                return getDelegate().read(b, off, len);
            }

            @Override
            public void close() throws IOException {
                if (delegate != null) {
                    delegate.close();
                }
            }

            @NotNull
            private InputStream getDelegate() {
                if (delegate == null) {
                    delegate = new ByteArrayInputStream(marshal(dataSupplier, finalizer));
                }
                return delegate;
            }
        };
    }

    @NotNull
    private <T> byte[] marshal(@NotNull Supplier<T> dataSupplier, @NotNull Runnable finalizer) {
        try {
            final T data = dataSupplier.get();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final Marshaller marshaller = getContext(data.getClass()).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            marshaller.marshal(data, out);
            return out.toByteArray();
        } catch (JAXBException e) {
            throw new RestoException("Cannot marshal API response", e);
        } finally {
            finalizer.run();
        }
    }

    @NotNull
    private JAXBContext getContext(@NotNull Class<?> cls) {
        return contexts.computeIfAbsent(cls, c -> {
            try {
                return JAXBContext.newInstance(c);
            } catch (JAXBException e) {
                throw new RestoException("Cannot create JAXB context for " + c.getName(), e);
            }
        });
    }
}
