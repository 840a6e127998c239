/*
 * Teaches ResourceBundle to load messages from .resx XML files. Each <data> element's name becomes
 * a key, and its <value> text or, for upper-case enumeration keys, its <comment> text becomes the
 * value. Whitespace is collapsed in both cases. newBundle and newBundleComments share
 * newBundleImpl and differ only in which extractor they pass. A settable fallback locale is
 * returned once to ResourceBundle's lookup chain and then stops it. A further helper renders
 * <data> elements back into .resx XML text, generating comments for enumeration keys.
 */
package resto.localization;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import resto.RestoException;
import resto.utils.log4j.RestoLogger;

public class ResxResourceBundleControl extends ResourceBundle.Control {
	private static final RestoLogger LOG = RestoLogger.getLogger();

	private static final String FORMAT_RESX = "resx";
	private static final List<String> FORMATS = Collections.singletonList(FORMAT_RESX);

	@Nullable
	private Locale fallbackLocale;

	/**
	 * Returning null when the requested locale already is the fallback ends ResourceBundle's
	 * fallback chain; a null fallbackLocale means no fallback at all.
	 */
	@Override public Locale getFallbackLocale(String baseName, Locale locale) {
		return locale.equals(fallbackLocale) ? null : fallbackLocale;
	}

	@Nullable public Locale getFallbackLocale() {
		return fallbackLocale;
	}

	public void setFallbackLocale(@Nullable Locale fallbackLocale) {
		this.fallbackLocale = fallbackLocale;
	}

	@Override
	public List<String> getFormats(String baseName) {
		// Only "resx" is offered, so ResourceBundle never asks for class or properties bundles.
		return FORMATS;
	}

	@Nullable
	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload) {
		return newBundleImpl(baseName, locale, format, loader, ResxResourceBundleControl::loadValues);
	}

	@Nullable
	public ResourceBundle newBundleComments(String baseName, Locale locale, String format, ClassLoader loader) {
		// Same lookup as newBundle, but the bundle maps upper-case keys to their comment text.
		return newBundleImpl(baseName, locale, format, loader, ResxResourceBundleControl::loadEnumsWithComments);
	}

	@Nullable
	public ResourceBundle newBundleImpl(String baseName, Locale locale, String format, ClassLoader loader, Function<NodeList, Map<String, Object>> streamLoader) {
		final String resourceName;
		// With no locale and no format, the base name is loaded as is, e.g. "resto.messages"
		// becomes "resto/messages.resx".
		if (locale == null && format == null) {
			resourceName = toResourceName(baseName, FORMAT_RESX);
		} else if (FORMAT_RESX.equals(format)) {
			// For example, base "resto.messages" with locale ru gives bundle name
			// "resto.messages_ru" and resource "resto/messages_ru.resx".
			final String bundleName = toBundleName(baseName, locale);
			resourceName = toResourceName(bundleName, FORMAT_RESX);
		} else {
			throw new IllegalArgumentException("Unsupported format: " + format);
		}

		Map<String, Object> data = new LinkedHashMap<>();
		boolean loaded = false;

		try (final InputStream stream = loader.getResourceAsStream(resourceName)) {
			// Returning null tells ResourceBundle that this candidate is absent, so it moves on to
			// the next locale.
			if (stream == null) {
				if (LOG.isTraceEnabled()) {
					LOG.trace.format("Resource bundle not found: %s", resourceName);
				}
				return null;
			}
			if (LOG.isTraceEnabled()) {
				LOG.trace.format("Loading resource bundle: %s", resourceName);
			}

			// Внешние сущности и DTD не загружаются
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			Document document = factory
				.newDocumentBuilder()
				.parse(stream);
			// Collects every <data> element in document order, at any depth.
			NodeList nodeList = document.getElementsByTagName("data");
			data = streamLoader.apply(nodeList);
			loaded = true;
			return new MapResourceBundle(data);
		} catch (IOException e) {
			// Catches IOException from parsing as well as from closing. If only the close failed,
			// data already holds the loaded map; otherwise the bundle load fails.
			if (!loaded) {
				final RestoException re = RestoException.wrap(e)
					.format("Failed to load %s", resourceName);
				LOG.warn.stacktrace(re);
				throw re;
			}
			LOG.warn.format(e, "Failed to close stream %s", resourceName);
			return new MapResourceBundle(data);
		} catch (Exception e) {
			// Every other failure, including parser errors and duplicate keys, is logged and
			// rethrown, so the bundle load fails.
			final RestoException re = RestoException.wrap(e)
				.format("Failed to load %s", resourceName);
			LOG.warn.stacktrace(re);
			throw re;
		}
	}

	/**
	 * Keeps only keys that are entirely upper case and have a <comment> child. For example,
	 * ORDER_NAME_OPEN is kept, while orderTitle is skipped.
	 */
	private static Map<String, Object> loadEnumsWithComments(NodeList nodeList) {
		Map<String, Object> data = Maps.newLinkedHashMap();
		for (int i = 0; i < nodeList.getLength(); ++i) {
			final Node node = nodeList.item(i);
			if (!(node instanceof Element)) continue;

			final Element element = (Element) node;
			final String name = element.getAttribute("name");
			if (name == null) continue;

			final Node commentNode = getChild(element, "comment");
			if (commentNode == null) continue;

			// Compared with Locale.ROOT so that the upper-casing does not vary with the default
			// locale.
			if (!name.equals(name.toUpperCase(Locale.ROOT))) continue; // Т.е. это не перечисление
			String comment = commentNode.getTextContent();
			//Стираем переносы строк и лишние пробелы
			comment = comment.trim().replaceAll("\\s+", " ");
			data.put(name, comment);
		}
		return data;
	}

	/**
	 * Elements without a <value> child are skipped. For example, "  Hello\n   world " is stored as
	 * "Hello world".
	 */
	private static Map<String, Object> loadValues(NodeList nodeList) {
		Map<String, Object> data = Maps.newLinkedHashMap();
		for (int i = 0; i < nodeList.getLength(); ++i) {
			final Node node = nodeList.item(i);
			if (!(node instanceof Element)) continue;

			final Element element = (Element)node;
			final String key = element.getAttribute("name");
			if (key == null) {
				throw new RuntimeException("Element <data> must have \"name\" attribute");
			}
			final Node valueNode = getChild(element, "value");
			if (valueNode == null) continue;

			String value = valueNode.getTextContent();
			//Стираем переносы строк и лишние пробелы
			value = value.trim().replaceAll("\\s+", " ");

			// A key appearing twice in one file stops the load with both values in the message.
			Object oldValue = data.put(key, value);
			if (oldValue != null) {
				throw new AssertionError(
					String.format("Duplicate values for key '%s':%n%s%n%s",
						key, oldValue, value));
			}
		}
		return data;
	}

	/**
	 * Each element becomes a <data> block with xml:space preserve. The value and comment are
	 * HTML-escaped, but double quotes are restored. Non-Element items are skipped.
	 */
	private static String printResourcesWithComments(List<Object> list) {

		StringBuilder resultXml = new StringBuilder();

		resultXml.append("\n");

		for (Object item : list) {
			if (!(item instanceof Element)) continue;

			final Element element = (Element) item;
			final String name = element.getAttribute("name");

			final Node valueNode = getChild(element, "value");
			final String value = org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(valueNode.getTextContent()).replace("&quot;", "\"");
			final Node commentNode = getChild(element, "comment");

			String comment = "";
			if (name.equals(name.toUpperCase(Locale.ROOT))) { // Т.е. это перечисление

				if (commentNode == null) {

					// For example, ORDER_SHORTNAME_OPEN gives enum class ORDER, and the comment
					// quotes the current localized text of ORDER_NAME_OPEN.
					if (name.contains("_SHORTNAME_")) {
						String enumClass = name.split("_SHORTNAME_")[0];
						String localizedMessageForShortname = LocalizationUtil.getMessage(new LocalizedMessagesImpl(name.replace("_SHORTNAME_", "_NAME_")));
						comment = String.format("    <comment>All translations with keys %s_SHORTNAME_* must differ from each other. Abbreviation (2..8 chars) for '%s'</comment>%n", enumClass, localizedMessageForShortname);
					} else if (name.contains("_NAME_")) {
						// The enum class is the text before the first underscore, e.g.
						// ORDER_NAME_OPEN gives ORDER.
						String enumClass = name.substring(0, name.indexOf('_'));
						comment = String.format("    <comment>All translations with keys %s_NAME_* must differ from each other</comment>%n", enumClass);
					} else if (name.contains("_DESCRIPTION_")) {
						String enumClass = name.substring(0, name.indexOf('_'));
						comment = String.format("    <comment>All translations with keys %s_DESCRIPTION_* must differ from each other</comment>%n", enumClass);
					} else {
						comment = "";
					}

				} else {
					// Сохраняем имеющийся комментарий
					comment = String.format("    <comment>%s</comment>%n",
						org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(commentNode.getTextContent())).replace(
						"&quot;", "\"");
				}

				resultXml.append(String.format("  <data name=\"%s\" xml:space=\"preserve\">%n    <value>%s</value>%n%s  </data>%n", name, value, comment));
			} else {
				// Keys that are not upper case keep their own comment if present and never get a
				// generated one.
				if (commentNode != null) {
					comment = String.format("    <comment>%s</comment>%n",
						StringEscapeUtils.escapeHtml4(commentNode.getTextContent())).replace("&quot;", "\"");
				}
				resultXml.append(
					String.format("  <data name=\"%s\" xml:space=\"preserve\">%n    <value>%s</value>%n%s  </data>%n",
						name, value, comment));
			}

		}

		return resultXml.toString();
	}

	/**
	 * Searches only direct children and returns the first whose node name matches, or null.
	 */
	@Nullable
	private static Node getChild(@NotNull Node parent, @NotNull String name) {
        NodeList nodeList = parent.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); ++i) {
            final Node node = nodeList.item(i);
            if (name.equals(node.getNodeName())) return node;
        }
        return null;
    }
}
