/*
 * Test support of the store and document tests: calls RPC operations of the running test server the way the
 * client does (arguments written by the XMLConverter, persisted entities as references, the
 * answer read back into a ServiceResult in a context of its own) and finds or makes the reference data the
 * store documents need (a store of the fresh database, a new goods product, a new supplier).
 */
package resto.back.store;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.InputSource;

import resto.ServerFixture;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntitiesCutoffStrategies;
import resto.db.EntitiesCutoffStrategy;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.InternalEntitiesCache;
import resto.db.UpdatableConversionContext;
import resto.db.XMLConverter;
import resto.front.User;
import resto.rpc.RemoteService;
import resto.rpc.ServiceResult;
import resto.web.UsersService;
import resto.xml.XmlInputStreamFactory;
import resto.xml.XmlOutputStreamFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;

public final class StoreRpc {

    private StoreRpc() {
    }

    @NotNull
    public static ServerFixture fixture() {
        try {
            return ServerFixture.start();
        } catch (Exception e) {
            throw new IllegalStateException("Server start failed", e);
        }
    }

    /**
     * An argument value whose new cached entities sit one level below the argument (e.g. new entities in a
     * collection): they are written in full, the cached entities below them as references.
     */
    public static final class New {
        private final Object value;

        private New(Object value) {
            this.value = value;
        }
    }

    @NotNull
    public static New fresh(@NotNull Object value) {
        return new New(value);
    }

    /** Cached entities written in full on the first levels, as references below them. */
    @NotNull
    private static EntitiesCutoffStrategy fullLevels(int levels) {
        return new EntitiesCutoffStrategy() {
            @Override
            public boolean needRecursiveProcessing(Class<?> cls) {
                return levels > 0 || !CachedEntity.class.isAssignableFrom(cls);
            }

            @Override
            public EntitiesCutoffStrategy getInnerStrategy() {
                return levels > 0 ? fullLevels(levels - 1) : this;
            }

            @Override
            public boolean isPrettyPrint() {
                return false;
            }
        };
    }

    /**
     * One argument element: the value in the XML form the program's own caller (RemoteServiceCaller) sends,
     * persisted entities (stores, products, users) as references at every level, so the server resolves them
     * to its own instances; other cached entities (documents) in full.
     */
    @NotNull
    public static String arg(@NotNull String name, @NotNull Type type, @Nullable Object value) {
        return arg(name, type, value, EntitiesCutoffStrategies.getPersistedEntityStrategy());
    }

    @NotNull
    private static String arg(@NotNull String name, @NotNull Type type, @Nullable Object value,
                              @NotNull EntitiesCutoffStrategy strategy) {
        try {
            final StringWriter out = new StringWriter();
            final XMLStreamWriter writer = XmlOutputStreamFactory.createWriter(out);
            writer.writeStartElement(name);
            XMLConverter.INSTANCE.writeInternalXml(type, writer, value, new InternalEntitiesCache<>(), strategy);
            writer.writeEndElement();
            writer.close();
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write argument " + name, e);
        }
    }

    /**
     * Calls the operation and returns its answer read back as a ServiceResult (success or not).
     */
    @NotNull
    public static ServiceResult call(@NotNull String service, @NotNull String method, @Nullable Type resultType,
                                     @NotNull String... args) {
        final HttpResponse<String> response = fixture().rpc(service, method, String.join("", args));
        assertEquals(200, response.statusCode(), response.body());
        try {
            final XMLStreamReader reader = XmlInputStreamFactory.createReader(new InputSource(new StringReader(response.body())));
            while (reader.next() != XMLStreamConstants.START_ELEMENT) {
                // to the result element
            }
            return (ServiceResult) ServiceResult.getConverter(resultType).read(reader, new HashMap<>(),
                    UpdatableConversionContext.newInstance(null), EntitiesCutoffStrategies.getByValueCachedEntityStrategy());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the answer of " + service + "." + method + ": " + response.body(), e);
        }
    }

    /**
     * Calls the operation and returns its value; a failed call fails the test with the server's error.
     */
    @SuppressWarnings("unchecked")
    public static <T> T value(@NotNull String service, @NotNull String method, @Nullable Type resultType,
                              @NotNull String... args) {
        final ServiceResult result = call(service, method, resultType, args);
        if (!result.isSuccess()) {
            throw new AssertionError(service + "." + method + " failed: " + result.getErrorString()
                    + "\n" + result.getStackTrace());
        }
        return (T) result.getReturnValue();
    }

    /**
     * Calls the @Op method of the service class with the arguments given as name, value pairs, each
     * written with the declared (generic) type of its parameter; the answer is read with the return type.
     */
    @NotNull
    public static ServiceResult callOp(@NotNull Class<?> serviceClass, @NotNull String method, @NotNull Object... namesAndValues) {
        final Method op = op(serviceClass, method);
        final Map<String, Type> types = new HashMap<>();
        for (int i = 0; i < op.getParameterCount(); i++) {
            final Arg arg = op.getParameters()[i].getAnnotation(Arg.class);
            if (arg != null) {
                types.put(arg.value(), op.getGenericParameterTypes()[i]);
            }
        }
        final String[] args = new String[namesAndValues.length / 2];
        for (int i = 0; i < args.length; i++) {
            final String name = (String) namesAndValues[2 * i];
            final Type type = types.get(name);
            if (type == null) {
                throw new IllegalArgumentException("No argument " + name + " in " + op);
            }
            final Object value = namesAndValues[2 * i + 1];
            args[i] = value instanceof New ? arg(name, type, ((New) value).value, fullLevels(2)) : arg(name, type, value);
        }
        final Type resultType = op.getGenericReturnType() == void.class ? null : op.getGenericReturnType();
        return call(op.getDeclaringClass().getAnnotation(RemoteService.class).name(), method, resultType, args);
    }

    /** As callOp, failing the test when the call fails. */
    @SuppressWarnings("unchecked")
    public static <T> T op(@NotNull Class<?> serviceClass, @NotNull String method, @NotNull Object... namesAndValues) {
        final ServiceResult result = callOp(serviceClass, method, namesAndValues);
        if (!result.isSuccess()) {
            throw new AssertionError(method + " failed: " + result.getErrorString() + "\n" + result.getStackTrace());
        }
        return (T) result.getReturnValue();
    }

    @NotNull
    private static Method op(@NotNull Class<?> serviceClass, @NotNull String name) {
        for (Method method : serviceClass.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(Op.class)) {
                return method;
            }
        }
        throw new IllegalArgumentException("No @Op " + name + " in " + serviceClass);
    }

    @NotNull
    public static EntityManager entityManager() {
        fixture();
        return RestoServiceLocator.get(EntityManager.class);
    }

    /** A store of the fresh database (DbSetup makes the kitchen and bar stores). */
    @NotNull
    public static Store someStore() {
        final EntityManager em = entityManager();
        return em.callTransactedReadonly(() -> em.getAll(Store.class).stream()
                .filter(store -> !store.isDeleted())
                .min((a, b) -> a.getId().toString().compareTo(b.getId().toString()))
                .orElseThrow(() -> new AssertionError("No store in the database")));
    }

    @NotNull
    public static MeasureUnit kilogram() {
        // the id DbSetup gives the system kilogram unit
        final EntityManager em = entityManager();
        return em.callTransactedReadonly(() -> em.getStrict(MeasureUnit.class, Guid.named("measureUnitKg")));
    }

    @NotNull
    public static String uniqueName(@NotNull String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** A new goods product (kg) made through products.createProduct. */
    @NotNull
    public static Product newGoods(@NotNull String prefix) {
        return newProduct(ProductType.GOODS, prefix);
    }

    /** A new product of the type (kg) made through products.createProduct. */
    @NotNull
    public static Product newProduct(@NotNull ProductType type, @NotNull String prefix) {
        final Product product = new Product(Guid.next(), type, uniqueName(prefix), kilogram(), uniqueName("N"));
        final Product created = op(ProductsService.class, "createProduct",
                "product", new ByValue<>(product), "overrideFastCode", true, "overrideCode", true);
        assertEquals(product.getId(), created.getId());
        return product;
    }

    /** A new supplier made through users.createUser. */
    @NotNull
    public static User newSupplier() {
        final User supplier = new User(Guid.next(), uniqueName("supplier"));
        supplier.setSupplier(true);
        op(UsersService.class, "createUser", "user", new ByValue<>(supplier));
        return supplier;
    }

    /**
     * The balance of the product on the store (store.getStoreProductsBalance) once its amount is the expected
     * one, asked again for up to 20 s.
     */
    @NotNull
    public static StoreBalance awaitBalance(@NotNull Store store, @NotNull Product product, @NotNull String amount) {
        StoreBalance balance = null;
        for (int attempt = 0; attempt < 40; attempt++) {
            balance = op(StoreService.class, "getStoreProductsBalance",
                    "timestamp", new Date(), "store", store, "products", List.of(product));
            if (byId(balance.getAmounts(), product).compareTo(new BigDecimal(amount)) == 0) {
                return balance;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new AssertionError("Balance of " + product.getName() + " is not " + amount + ": " + balance.getAmounts());
    }

    /**
     * The answer of the call once it passes the check: operations that read the database (@UsesDB) see the
     * in-memory changes only after the asynchronous flush, so the call is repeated for up to 20 s; the last
     * answer is returned either way.
     */
    public static <T> T eventually(@NotNull Supplier<T> call, @NotNull Predicate<T> check) {
        T answer = call.get();
        for (int attempt = 0; attempt < 40 && !check.test(answer); attempt++) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            answer = call.get();
        }
        return answer;
    }

    /**
     * The value of the entity (matched by id, since an answer holds instances of its own) in a map of an
     * answer; zero when absent.
     */
    @NotNull
    public static BigDecimal byId(@NotNull Map<? extends Entity, BigDecimal> values, @NotNull Entity entity) {
        return values.entrySet().stream()
                .filter(entry -> entry.getKey().getId().equals(entity.getId()))
                .map(Map.Entry::getValue)
                .findFirst().orElse(BigDecimal.ZERO);
    }

    @NotNull
    public static BigDecimal dec(@NotNull String value) {
        return new BigDecimal(value);
    }

    @NotNull
    public static Date daysAgo(int days) {
        return new Date(System.currentTimeMillis() - days * 24L * 3600_000L);
    }
}
