/*
 * Turns maps of semaphore and rate-limit definitions into bean-definition XML built from beans,
 * bean and constructor-arg elements, and returns it as an indented string. Each public method
 * builds a document with a single "beans" root and appends one bean per map entry through the
 * overloaded createDefinition. Each builder becomes an inner bean inside constructor-arg 0, and
 * paths and users become list elements. toXmlString then writes the tree with the shared
 * OUTPUT_FORMAT. A null or empty map returns "" and builds no document at all.
 */
package resto.rpc;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RestrictionsSerializer {

	/**
	 * A null map and an empty map both give "", not an empty beans element. Beans appear in the
	 * map's iteration order, so the output order is only as stable as the map's.
	 */
	public static String serializeSemaphores(Map<String, SemaphoreDefinition> semaphores) throws IOException {
		if (semaphores != null && !semaphores.isEmpty()) {
			DocumentFactory documentFactory = DocumentFactory.getInstance();
			Document document = createDocument(documentFactory);
			// The static type SemaphoreDefinition selects the semaphore overload of
			// createDefinition; each new bean is appended to the one shared root element.
			semaphores.forEach((semaphoreId,
			                    semaphoreDefinition) -> document.getRootElement()
			                                                    .add(createDefinition(documentFactory,
			                                                                          semaphoreId,
			                                                                          semaphoreDefinition)));
			return toXmlString(document);
		} else {
			return "";
		}
	}

	/**
	 * Same flow as serializeSemaphores: "" for null or empty input, otherwise one bean per entry
	 * in iteration order.
	 */
	public static String serializeRateLimits(Map<String, RateLimitDefinition> rateLimits) throws IOException {
		if (rateLimits != null && !rateLimits.isEmpty()) {
			DocumentFactory documentFactory = DocumentFactory.getInstance();
			Document document = createDocument(documentFactory);
			rateLimits.forEach((rateLimitId,
			                    rateLimitDefinition) -> document.getRootElement()
			                                                    .add(createDefinition(documentFactory,
			                                                                          rateLimitId,
			                                                                          rateLimitDefinition)));
			return toXmlString(document);
		} else {
			return "";
		}
	}

	/**
	 * Every bean later added via getRootElement lands under this "beans" root, so both serializers
	 * share the same top-level shape.
	 */
	private static Document createDocument(DocumentFactory documentFactory) {
		Document document = documentFactory.createDocument();
		Element rootElement = documentFactory.createElement("beans");
		document.setRootElement(rootElement);
		return document;
	}

	/**
	 * The map key becomes the bean id, and the runtime class name of the definition becomes the
	 * class attribute. Argument 0 carries the nested builder bean and argument 1 the paths list;
	 * these indices must match the order the definition's constructor expects.
	 */
	private static Element createDefinition(DocumentFactory documentFactory,
	                                        String semaphoreId,
	                                        SemaphoreDefinition semaphoreDefinition) {
		Element semaphore = documentFactory.createElement("bean");
		semaphore.addAttribute("id", semaphoreId);
		semaphore.addAttribute("class", semaphoreDefinition.getClass()
		                                                   .getName());
		semaphore.add(createSemaphoreConstructor(documentFactory,
		                                         semaphoreDefinition.getSemaphoreBuilder()));
		semaphore.add(createListConstructor(documentFactory,
		                                    1,
		                                    "paths",
		                                    semaphoreDefinition.getPaths()));
		return semaphore;
	}

	private static Element createSemaphoreConstructor(DocumentFactory documentFactory,
	                                                  SemaphoreBuilder semaphoreBuilder) {
		// The value is null, so no value attribute is written; the argument is supplied by the
		// child bean element instead.
		Element constructor = createConstructorArg(documentFactory, 0, "semaphoreBuilder", null);
		constructor.add(createSemaphoreBean(documentFactory, semaphoreBuilder));
		return constructor;
	}

	/**
	 * This inner bean has no id and is identified only by its class. Only an RpcSemaphoreBuilder
	 * gets constructor arguments; any other builder type yields a bare bean with just a class
	 * attribute.
	 */
	private static Element createSemaphoreBean(DocumentFactory documentFactory, SemaphoreBuilder semaphoreBuilder) {
		Element semaphore = documentFactory.createElement("bean");
		semaphore.addAttribute("class", semaphoreBuilder.getClass()
		                                                .getName());
		if (semaphoreBuilder instanceof RpcSemaphoreBuilder) {
			RpcSemaphoreBuilder rpcSemaphoreBuilder = (RpcSemaphoreBuilder) semaphoreBuilder;
			// Primitives are written as their decimal or boolean text. For example, permitsLimit
			// 5, timeoutMillis 1000 and fair true become the value attributes "5", "1000" and
			// "true".
			semaphore.add(createConstructorArg(documentFactory,
			                                   0,
			                                   "permitsLimit",
			                                   Integer.toString(rpcSemaphoreBuilder.getPermitsLimit())));
			semaphore.add(createConstructorArg(documentFactory,
			                                   1,
			                                   "timeoutMillis",
			                                   Long.toString(rpcSemaphoreBuilder.getTimeoutMillis())));
			semaphore.add(createConstructorArg(documentFactory,
			                                   2,
			                                   "fair",
			                                   Boolean.toString(rpcSemaphoreBuilder.isFair())));
		}
		return semaphore;
	}

	/**
	 * The list must be non-null because forEach is called on it directly. Values keep the
	 * collection's iteration order, and an empty collection still yields a list element, which is
	 * written as <list/>.
	 */
	private static Element createListConstructor(DocumentFactory documentFactory,
	                                             int index,
	                                             @NotNull String name,
	                                             @NotNull Collection<String> list) {
		Element constructor = createConstructorArg(documentFactory, index, name, null);
		Element listElement = documentFactory.createElement("list");
		list.forEach(v -> listElement.add(createValue(documentFactory, v)));
		constructor.add(listElement);
		return constructor;
	}

	private static Element createValue(DocumentFactory documentFactory, String value) {
		Element valueElement = documentFactory.createElement("value");
		// The value goes in as a text node, so the writer escapes characters such as < or &
		// instead of emitting them as markup.
		valueElement.add(documentFactory.createText(value));
		return valueElement;
	}

	/**
	 * The index is always written; the value attribute appears only when value is non-null. This
	 * lets the same helper produce both literal arguments and containers for nested bean or list
	 * children.
	 */
	private static Element createConstructorArg(DocumentFactory documentFactory,
	                                            int index,
	                                            String name,
	                                            @Nullable String value) {
		Element constructorArg = documentFactory.createElement("constructor-arg");
		constructorArg.addAttribute("index", Integer.toString(index));
		constructorArg.addAttribute("name", name);
		if (value != null) {
			constructorArg.addAttribute("value", value);
		}
		return constructorArg;
	}

	/**
	 * Rate-limit beans take four constructor arguments: the builder bean (0), paths (1), users (2)
	 * and strategy (3). The strategy is written as its enum constant name; a null strategy would
	 * throw NullPointerException at name().
	 */
	private static Element createDefinition(DocumentFactory documentFactory, String rateLimitId,
	                                        RateLimitDefinition rateLimitDefinition) {
		Element rateLimit = documentFactory.createElement("bean");
		rateLimit.addAttribute("id", rateLimitId);
		rateLimit.addAttribute("class", rateLimitDefinition.getClass()
		                                                   .getName());
		rateLimit.add(createRateLimitConstructor(documentFactory,
		                                         rateLimitDefinition.getRateLimitBuilder()));
		rateLimit.add(createListConstructor(documentFactory,
		                                    1,
		                                    "paths",
		                                    rateLimitDefinition.getPaths()));
		rateLimit.add(createListConstructor(documentFactory,
		                                    2,
		                                    "users",
		                                    rateLimitDefinition.getUsers()));
		rateLimit.add(createConstructorArg(documentFactory,
		                                   3,
		                                   "strategy",
		                                   rateLimitDefinition.getStrategy()
		                                                      .name()));
		return rateLimit;
	}

	private static Element createRateLimitConstructor(DocumentFactory documentFactory,
	                                                  RateLimitBuilder rateLimitBuilder) {
		Element constructor = createConstructorArg(documentFactory, 0, "rateLimitBuilder", null);
		constructor.add(createRateLimitBean(documentFactory, rateLimitBuilder));
		return constructor;
	}

	/**
	 * Each recognised builder type gets its own constructor-arg set, and an unrecognised type gets
	 * only its class attribute. The millisecond-named arguments take the raw long returned by each
	 * getter.
	 */
	private static Element createRateLimitBean(DocumentFactory documentFactory, RateLimitBuilder rateLimitBuilder) {
		Element rateLimit = documentFactory.createElement("bean");
		rateLimit.addAttribute("class", rateLimitBuilder.getClass()
		                                                .getName());
		if (rateLimitBuilder instanceof FixedWindowCountBuilder) {
			FixedWindowCountBuilder builder = (FixedWindowCountBuilder) rateLimitBuilder;
			rateLimit.add(createConstructorArg(documentFactory,
			                                   0,
			                                   "maxCount",
			                                   Integer.toString(builder.getMaxCount())));
			rateLimit.add(createConstructorArg(documentFactory,
			                                   1,
			                                   "windowDurationMillis",
			                                   Long.toString(builder.getWindowDuration())));
		} else if (rateLimitBuilder instanceof FixedWindowTimeSpentBuilder) {
			// Time-spent builders take a maximum spent time instead of a count, so argument 0 is
			// maxSpentMillis here but maxCount in the count-only branch.
			FixedWindowTimeSpentBuilder builder = (FixedWindowTimeSpentBuilder) rateLimitBuilder;
			rateLimit.add(createConstructorArg(documentFactory,
			                                   0,
			                                   "maxSpentMillis",
			                                   Long.toString(builder.getMaxSpent())));
			rateLimit.add(createConstructorArg(documentFactory,
			                                   1,
			                                   "windowDurationMillis",
			                                   Long.toString(builder.getWindowDuration())));
		} else if (rateLimitBuilder instanceof FixedWindowCountAndTimeSpentBuilder) {
			// The combined builder takes three arguments, which shifts windowDurationMillis from
			// index 1 to index 2.
			FixedWindowCountAndTimeSpentBuilder builder = (FixedWindowCountAndTimeSpentBuilder) rateLimitBuilder;
			rateLimit.add(createConstructorArg(documentFactory,
			                                   0,
			                                   "maxCount",
			                                   Integer.toString(builder.getMaxCount())));
			rateLimit.add(createConstructorArg(documentFactory,
			                                   1,
			                                   "maxSpentMillis",
			                                   Long.toString(builder.getMaxSpent())));
			rateLimit.add(createConstructorArg(documentFactory,
			                                   2,
			                                   "windowDurationMillis",
			                                   Long.toString(builder.getWindowDuration())));
		}
		return rateLimit;
	}

	/**
	 * The whole document is rendered into memory; no stream outside this method is involved.
	 */
	private static String toXmlString(Document document) throws IOException {
		StringWriter stringWriter = new StringWriter();
		XMLWriter xmlWriter = new XMLWriter(stringWriter, OUTPUT_FORMAT);
		try {
			xmlWriter.write(document);
		} finally {
			// Closing in finally flushes the writer and releases it even when write throws. The
			// string is read only after close, so it holds everything that was flushed.
			xmlWriter.close();
		}
		return stringWriter.toString();
	}

	/**
	 * Four-space indentation with newlines enabled. The field sits above the static block, so it
	 * is already initialised when the block configures it.
	 */
	private static final OutputFormat OUTPUT_FORMAT = new OutputFormat("    ", true);

	static {
		// Empty elements are written in short form, e.g. an empty list becomes <list/>.
		OUTPUT_FORMAT.setExpandEmptyElements(false);
		// Drops the <?xml ...?> header, so the output begins directly with <beans>.
		OUTPUT_FORMAT.setSuppressDeclaration(true);
	}
}
