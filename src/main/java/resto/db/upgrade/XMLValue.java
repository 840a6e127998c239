/*
 * Wraps a dom4j Element as a mutable value node for reading and rewriting serialized XML data,
 * storing each typed value as the element's text. A "null" attribute marks a null value, "cls"
 * holds a concrete class name and "eid" holds an id. setText always drops the null marker, while
 * makeNull and clearValue wipe both content and attributes. Child properties are looked up by
 * XPath through selectSingleNode, created with addElement, and detached from or moved between
 * parents. Maps are stored as alternating k/v children and collections as i children, each copied
 * from another value's content and attributes.
 */
package resto.db.upgrade;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.dom.DOMElement;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.DateParser;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.XmlUtil;
import resto.utils.caching.ObjectsCacheRegistry;
import resto.utils.math.Decimal;

@SuppressWarnings({"ConstantConditions", "ResultOfMethodCallIgnored"})
public class XMLValue {
    public static final String LOCALIZABLE_VALUE = "LocalizableValue";
    public static final String DEFAULT_RESOURCE_ID = "defaultResourceId";
    public static final String CURRENT_RESOURCE_ID = "currentResourceId";
    public static final String CUSTOM_VALUE = "customValue";
    public static final String MAP_KEY_TAG = "k";
    public static final String MAP_VALUE_TAG = "v";
    public static final String COLLECTION_ITEM_TAG = "i";

    // Wraps a string of inner XML in an i element and parses it; each call parses a separate new
    // document.
    public  static final Function<String, XMLValue> FUNCTION_TO_COLLECTION_ITEM = new Function<String, XMLValue>() {
        @Override
        public XMLValue apply(String from) {
            return fromInnerXml(from, COLLECTION_ITEM_TAG);
        }
    };

    // Passes null through, and also yields null for values carrying the null marker.
    public static final Function<XMLValue, String> FUNCTION_VALUE_STRING = new Function<XMLValue, String>() {
        @Override
        public String apply(XMLValue input) {
            return input == null ? null : input.getStringValue();
        }
    };

    // Wraps the given element without copying it, so every change made through this object edits
    // that element and the document it belongs to.
    public XMLValue(@NotNull Element element) {
        this.element = element;
    }

       //-------------------------------------------------- OBJECT CORE ------------------------------------------

    @NotNull protected Element element;

    @NotNull
    public Element getElement() {
        return element;
    }

    // The id comes from the eid attribute, not from the element text.
    public Guid getId() {
        return Guid.parseUUID(element.attributeValue("eid"));
    }

    // A null id gives addAttribute a null value, which in dom4j removes the eid attribute.
    public void setId(@Nullable Guid id) {
        element.addAttribute("eid", id == null ? null : id.toString());
    }

    public String getXml() {
        return element.asXML();
    }

    @NotNull
    public String getElementName() {
        return element.getName();
    }

    public void rename(String newName) {
        getElement().setName(newName);
    }

    // Only child elements count, so an element holding text and attributes is still atomic.
    public boolean isAtomic() {
        return element.elements().isEmpty();
    }

    public boolean isNull() {
        // Only the presence of the attribute matters; its value is never checked.
        return element.attribute("null") != null;
    }

    public void makeNull() {
        // Calling this on an already null value leaves it untouched, so its other attributes stay.
        // Otherwise clearing runs first, so text, children, cls and eid are all removed before the
        // marker is added.
        boolean wasNull = isNull();
        if (!wasNull) {
            clearValue();
            element.addAttribute("null", "1");
        }
    }

    public void clearValue() {
        // Removes attributes as well, so cls, eid and null are all lost, not only the text.
        element.clearContent();
        element.attributes().clear();
    }

    //-------------------------------------------------- REFERENCE CORE ------------------------------------------

    @NotNull
    public String getConcreteClassName() {
        // Throws when cls is absent, unlike the overloads below, which fall back to a default or
        // return null.
        String realClassName = element.attributeValue("cls");
        if (realClassName == null) {
            throw Exceptions.illegalState("Attribute %s not set", "cls");
        }
        return realClassName;
    }

    @NotNull
    public String getConcreteClassName(@NotNull String defaultClassName) {
        String realClassName = element.attributeValue("cls");
        return realClassName != null ? realClassName : defaultClassName;
    }

    @Nullable
    public String tryGetConcreteClassName() {
        return element.attributeValue("cls");
    }

    public void setConcreteClassName(@Nullable String realClassName) {
        // A null name removes the cls attribute.
        element.addAttribute("cls", realClassName);
    }

    //-------------------------------------------------- STRING CORE ------------------------------------------

    @Nullable
    public String getStringValue() {
        // The null marker wins over any text; otherwise getText is used, so a non-atomic value
        // throws instead of returning text.
        return isNull() ? null : getText();
    }

    public void setStringValue(@Nullable String value) {
        if (value == null) {
            makeNull();
        } else {
            setText(value);
        }
    }

    //-------------------------------------------------- INT CORE ------------------------------------------


    public int getIntValue() {
        // There is no null check: a null-marked value has empty text after makeNull, and
        // Integer.parseInt("") throws NumberFormatException.
        return Integer.parseInt(getText());
    }

    public void setIntValue(int value) {
        setText(Integer.toString(value));
    }

    //-------------------------------------------------- LONG CORE ----------------------------------------

    public long getLongValue() {
        // The same empty-text failure applies here; Long.valueOf boxes the result, which is then
        // unboxed.
        return Long.valueOf(getText());
    }

    public void setLongValue(long value) {
        setText(Long.toString(value));
    }

    //-------------------------------------------------- BOOLEAN CORE ------------------------------------------

    public boolean getBooleanValue() {
        // Boolean.valueOf returns true only for "true" in any case, so empty or null-marked text
        // reads as false.
        return Boolean.valueOf(getText());
    }

    public void setBooleanValue(boolean value) {
        setText(Boolean.toString(value));
    }

    //-------------------------------------------------- DATE CORE ------------------------------------------

    @Nullable
    public Date getDateValue() {
        // Text is parsed with the same DateParser that setDateValue uses to write it.
        return isNull() ? null : DateParser.convert(getText());
    }

    public void setDateValue(@Nullable Date value) {
        if (value == null) {
            makeNull();
        } else {
            setText(DateParser.convert(value));
        }
    }

    //-------------------------------------------------- GUID CORE ------------------------------------------

    @Nullable
    public Guid getGuidValue() {
        // Parsed with the same Guid.parseUUID used for the eid attribute; setGuidValue writes the
        // text with format().
        return isNull() ? null : Guid.parseUUID(getText());
    }

    public void setGuidValue(@Nullable Guid value) {
        if (value == null) {
            makeNull();
        } else {
            setText(value.format());
        }
    }

    //-------------------------------------------------- DECIMAL CORE ------------------------------------------

    @Nullable
    public BigDecimal getBigDecimalValue() {
        if (isNull()) {
            return null;
        }
        // The scale is forced to 9 with half-up rounding, e.g. "1.5" becomes 1.500000000 and
        // "0.0000000005" becomes 0.000000001. The result is then looked up in the BigDecimals
        // cache from the service locator, and that object is returned.
        BigDecimal decimal = DecimalUtils.newBigDecimal(getText()).setScale(9, BigDecimal.ROUND_HALF_UP);
        return RestoServiceLocator.get(ObjectsCacheRegistry.class).getBigDecimalsCache().get(decimal);
    }

    public void setBigDecimalValue(@Nullable BigDecimal value) {
        if (value == null) {
            makeNull();
        } else {
            setText(value.toString());
        }
    }


    @Nullable
    public Decimal getDecimalValue() {
        // Unlike getBigDecimalValue, no rescaling or cache lookup happens here.
        return isNull() ? null : Decimal.valueOf(getText());
    }


    public void setDecimalValue(@Nullable Decimal value) {
        if (value == null) {
            makeNull();
        } else {
            setText(value.toString());
        }
    }




    //-------------------------------------------------- OBJECT REF CORE ------------------------------------------

    public void setReferenceValue(@NotNull Guid id, @Nullable String concreteClassName) {
        // setText keeps attributes other than null, so a null class name leaves any existing cls
        // attribute in place.
        setText(id.format());
        if (concreteClassName != null) {
            setConcreteClassName(concreteClassName);
        }
    }

    public void setReferenceValue(@NotNull XMLEntity entity) {
        // Only the entity's id and concrete class name are copied, not its content.
        setReferenceValue(entity.getId(), entity.getConcreteClassName());
    }

    //-------------------------------------------------- INTERNALS ------------------------------------------


    @NotNull
    public String getText() {
        // Elements with children are refused, since element.getText would return only the
        // element's own text and silently drop nested content.
        if (!element.elements().isEmpty()) {
            throw Exceptions.illegalState("This value is not atomic: " + element);
        }
        return element.getText();
    }

    public void setText(@NotNull String text) {
        // Content is cleared first so any children are dropped, then the null marker is removed;
        // other attributes such as cls and eid survive.
        element.clearContent();
        clearNull();
        element.setText(text);
    }

    private void clearNull() {
        // A null value makes dom4j remove the null attribute.
        element.addAttribute("null", null);
    }


    public <T> T getValueOfType(Class<T> clazz) {
        // Serializes the whole element, including its tag and attributes, and lets XMLConverter
        // parse that string back as the requested class.
        return XMLConverter.INSTANCE.fromXmlString(clazz, getXml());
    }

    public <T> void setAtomValue(@NotNull Class<T> clazz, @Nullable T value) {
        if (value == null) {
            makeNull();
        } else {
            // Unlike a plain setText, this also drops every attribute before the converted text is
            // written, so cls and eid are lost.
            clearValue();
            setText(XMLConverter.INSTANCE.convertAtomValue(clazz, value));
        }
    }

    //-------------------------------------------------- OBJECT PROPERTIES CORE ----------------------------------------------

    @Nullable
    public XMLValue tryGetChild(@NotNull String childName) {
        // element(name) matches direct children by name and returns the first; the property
        // methods below use an XPath query instead.
        Element childElement = element.element(childName);
        return childElement == null ? null : new XMLValue(childElement);
    }

    @NotNull
    public XMLValue getChild(@NotNull String childName) {
        Element childElement = element.element(childName);
        if (childElement == null) {
            throw Exceptions.illegalState("Child with given name '%s' not found in xml: %s", childName, this);
        }
        return new XMLValue(childElement);
    }

    @NotNull
    public XMLValue getProperty(@NonNls String name) {
        XMLValue value = tryGetProperty(name);
        if (value == null) {
            throw Exceptions.illegalState("Property with given name '%s' not found in xml: %s", name, this);
        }
        return value;
    }

    @Nullable
    public XMLValue tryGetProperty(@NonNls String name) {
        // The name is an XPath expression relative to this element, so "a/b" reaches a nested
        // node. The cast throws ClassCastException when the expression selects an attribute or a
        // text node.
        Node node = element.selectSingleNode(name);
        return node != null ? new XMLValue((Element) node) : null;
    }

    // Returns null both when the property is missing and when the getter itself returns null.
    @Nullable
    public <TValue> TValue tryGetPropertyValue(@NonNls @NotNull String name, @NotNull Function<XMLValue, TValue> getter) {
        XMLValue property = tryGetProperty(name);
        if (property == null)
            return null;
        return getter.apply(property);
    }

    @NotNull
    public XMLValue tryCreateProperty(@NonNls String name) {
        // Same lookup-then-create path as getOrCreateProperty(name).
        XMLValue xmlValue = tryGetProperty(name);
        if (xmlValue == null) {
            xmlValue = createProperty(name);
        }
        return xmlValue;
    }

    public boolean containsProperty(@NonNls String name) {
        return element.selectSingleNode(name) != null;
    }

    public XMLValue getOrCreateProperty(@NonNls String name) {
        XMLValue value = tryGetProperty(name);
        if (value != null) {
            return value;
        }
        return createProperty(name);
    }

    @Nullable
    public XMLValue getOrCreateProperty(@NonNls String name, @NotNull String defaultValue) {
        // hasText treats null, empty and whitespace-only text as missing, so a property holding "
        // " is overwritten with defaultValue. A non-atomic property throws inside getStringValue.
        XMLValue property = getOrCreateProperty(name);
        if (!StringUtils.hasText(property.getStringValue())) {
            property.setStringValue(defaultValue);
        }
        return property;
    }

    /**
     * Используется так:<br/>
     * <pre>xml.getOrCreateProperty("name", xmlVal -> {
     *     xmlVal.setStringValue("defaultName");
     * });</pre>
     */
    @Nullable
    public XMLValue getOrCreateProperty(@NonNls String name, @NotNull Consumer<XMLValue> setterConsumer) {
        XMLValue property = getOrCreateProperty(name);
        // The setter runs only when the text is blank. Afterwards the property must be null-marked
        // or hold non-empty text, or a RestoException reports that the setter did nothing; a
        // setter that writes only whitespace passes this check.
        if (!StringUtils.hasText(property.getStringValue())) {
            setterConsumer.accept(property);
            if (!property.isNull() && property.getText().isEmpty()) {
                throw RestoException.format("Setter not called for '%s'", name);
            }
        }
        return property;
    }

    public XMLValue createProperty(@NotNull String name) {
        // Existence is checked with the same XPath lookup as tryGetProperty, and any match throws,
        // so a second create of the same name fails.
        Node node = element.selectSingleNode(name);
        if (node != null) {
            throw Exceptions.illegalArgument("Field already exists: %s", name);
        }
        return new XMLValue(element.addElement(name));
    }

    /**
     *
     * @param name field name
     * @return newly created field
     */
    @NotNull
    public XMLValue createPropertyUnchecked(@NotNull String name) {
        // There is no existence check, so repeated calls add sibling elements with the same name.
        return new XMLValue(element.addElement(name));
    }

    public void createOrUpdateLocalizableProperty(@NotNull @NonNls String name, @Nullable @NonNls String nameValue, @Nullable @NonNls String resourceId) {
        // An existing property is removed whole, so its previous localized content is replaced,
        // not merged.
        if (hasProperty(name)) {
            deleteProperty(name);
        }
        XMLValue localizableProperty = createProperty(name);
        // Both resource ids get the same value, and a null resourceId leaves them null-marked. A
        // null nameValue is stored as empty text instead.
        localizableProperty.createProperty(DEFAULT_RESOURCE_ID).setStringValue(resourceId);
        localizableProperty.createProperty(CURRENT_RESOURCE_ID).setStringValue(resourceId);
        localizableProperty.createProperty(CUSTOM_VALUE).setStringValue(nameValue != null ? nameValue : "");
    }

    //-------------------------------------------------- CONSTRUCTORS ------------------------------------------

    public static XMLValue fromOuterXml(String outerXml) {
        // The root element's parent is the Document, not an element, so getParent returns null and
        // deleteFromParent on this value throws.
        Document document = XmlUtil.parseXml(outerXml);
        return new XMLValue(document.getRootElement());
    }

    public static XMLValue fromOuterXmlWithTagName(String outerXml, String elementName) {
        Document document = XmlUtil.parseXml(outerXml);
        document.getRootElement().setName(elementName);
        return new XMLValue(document.getRootElement());
    }

    public static XMLValue fromInnerXml(String innerXml, String elementName) {
        // innerXml is spliced in unescaped and must be well-formed, e.g. ("<a>1</a>", "i") parses
        // "<i><a>1</a></i>".
        return XMLValue.fromOuterXml("<" + elementName + ">" + innerXml + "</" + elementName + ">");
    }

    public static XMLValue fromInnerXmlWithConcreteType(String innerXml, String elementName, String concreteClassName) {
        XMLValue value = fromInnerXml(innerXml, elementName);
        value.setConcreteClassName(concreteClassName);
        return value;
    }


    public static XMLValue newNullValue(String elementName) {
        // Built on a new detached element, so the null marker ends up as its only attribute.
        XMLValue value = newEmptyValue(elementName);
        value.makeNull();
        return value;
    }

    public static XMLValue newEmptyValue(String elementName) {
        // The element has no parent until attachToParent adds it somewhere.
        return new XMLValue(new DOMElement(elementName));
    }


    public static XMLValue newReferenceValue(XMLEntity entity) {
        // Reference values always use the tag r.
        XMLValue value = newEmptyValue("r");
        value.setReferenceValue(entity);
        return value;
    }

    public static XMLValue newStringValue(String elementName, String stringValue) {
        XMLValue value = newEmptyValue(elementName);
        value.setStringValue(stringValue);
        return value;
    }

    //-------------------------------------------------- PROPERTIES CORE ------------------------------------------


    public boolean hasProperty(String name) {
        XMLValue value = tryGetProperty(name);
        return value != null;
    }

    public boolean isPropertyNull(String name) {
        XMLValue value = tryGetProperty(name);
        // A missing property and a null-marked one are treated alike.
        return value == null || value.isNull();
    }

    public void deleteProperty(String name) {
        // Throws through getProperty when the property is absent; tryDeleteProperty returns false
        // in that case.
        getProperty(name).deleteFromParent();
    }

    public boolean tryDeleteProperty(String name) {
        XMLValue value = tryGetProperty(name);
        if (value == null) {
            return false;
        }
        value.deleteFromParent();
        return true;
    }

    public void deleteFromParent() {
        // A root element counts as having no parent here, so it cannot be deleted this way.
        if (element.getParent() == null) {
            throw Exceptions.illegalState("Node has no parent: %s", getXml());
        }
        element.detach();
    }


    public void attachToParent(@NotNull XMLValue parent) {
        // The check reports an already-attached node with its XML before dom4j's add is reached.
        if (element.getParent() != null) {
            throw Exceptions.illegalState("Node already has parent: %s", getXml());
        }
        parent.element.add(element);
    }

    public void moveToParent(@NotNull XMLValue parent) {
        if (element.getParent() == null) {
            throw Exceptions.illegalState("Node has no parent: %s", getXml());
        }
        // detach returns the same element, which is then appended as the last child of the new
        // parent.
        parent.element.add(element.detach());
    }

    /**
     * Возвращает внутренюю Map.<br/>
     * Последовательно извлекаются пары элементов: ключ и значение
     * @return Map всех пар
     */
    @NotNull
    public Map<XMLValue, XMLValue> getMapValue() {
        // LinkedHashMap keeps document order. XMLValue does not override equals, so keys compare
        // by identity and every k element becomes its own entry.
        Map<XMLValue, XMLValue> map = new LinkedHashMap<>();
        List<Element> elementList = getElementList();
        // Children must alternate k, v, k, v. For example, k,v,k fails this odd-count check, and
        // k,k,v,v fails on the name of the second element.
        if (elementList.size() % 2 != 0) {
            throw Exceptions.illegalState("Total number of keys and value in the map is odd");
        }
        for (int i = 0; i < elementList.size(); i = i + 2) {
            Element keyElement = elementList.get(i);
            if (!MAP_KEY_TAG.equals(keyElement.getName())) {
                throw Exceptions.illegalState("<%s> element expected, but <%s> found.", MAP_KEY_TAG, keyElement.getName());
            }
            Element valueElement = elementList.get(i + 1);
            if (!MAP_VALUE_TAG.equals(valueElement.getName())) {
                throw Exceptions.illegalState("<%s> element expected, but <%s> found.", MAP_VALUE_TAG, valueElement.getName());
            }
            XMLValue key = new XMLValue(keyElement);
            XMLValue value = new XMLValue(valueElement);
            map.put(key, value);
        }
        // The map itself is read-only, but its keys and values still wrap live elements.
        return Collections.unmodifiableMap(map);
    }

    /**
     * Возвращает внутренюю Collection.
     * Последовательно извлекаются элементы
     * @return Collection всех элементов
     */
    @NotNull
    public List<XMLValue> getCollectionValue() {
        List<Element> elementList = getElementList();
        // Lists.transform returns a lazy view, building a new XMLValue on every get and reflecting
        // later changes to the children.
        return Lists.transform(elementList, element -> new XMLValue(element));
    }

    // Returns dom4j's live child list rather than a copy.
    private List<Element> getElementList() {
        //noinspection unchecked
        return element.elements();
    }
    public void setMapValue(Map<XMLValue, XMLValue> mapValue) {
        // Clearing first drops the existing children and every attribute of this element,
        // including cls and null.
        clearValue();
        Set<Map.Entry<XMLValue, XMLValue>> entries = mapValue.entrySet();
        for (Map.Entry<XMLValue, XMLValue> entry : entries) {
            addElementContentAndAttributes(MAP_KEY_TAG, entry.getKey());
            addElementContentAndAttributes(MAP_VALUE_TAG, entry.getValue());
        }
    }

    public void addElementContentAndAttributes(String tagName, XMLValue value) {
        // The new element takes the source's content and attributes under a new tag, so markers
        // such as null or cls carry over but the source's element name does not.
        Element newElement = element.addElement(tagName);
        newElement.setContent(value.getElement().content());
        newElement.appendAttributes(value.getElement());
    }

    public void setCollectionValue(Collection<XMLValue> collectionValue) {
        // Existing children and attributes are wiped before the items are added as i elements in
        // iteration order.
        clearValue();
        for (XMLValue value : collectionValue) {
            addElementContentAndAttributes(COLLECTION_ITEM_TAG, value);
        }
    }

    //-------------------------------------------------- MISC ------------------------------------------

    @Override
    public String toString() {
        // Returns the full element XML, which the exception messages above rely on when they
        // format this object.
        return getXml();
    }
}
