/*
 * Converts enum field values to and from XML text by constant name. The constructor builds one
 * lookup table of current names plus any @OldName aliases, so XML written under a renamed constant
 * still reads back to the new constant. write emits name(); read maps the element text through the
 * table and throws UndefinedEnumConstantException on unknown text. Enum values are shared
 * constants holding no entity references here, so cloning returns the same value and the
 * entity-related operations do nothing.
 */
package resto.db;

import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.jetbrains.annotations.NotNull;

import resto.utils.Exceptions;
import resto.utils.collect.IdentityHashSet;

/**
 * Любое enum-значение может быть преобразовано в строку через метод name.
 * Строка может быть преобразована обратно в значение энума.
 */
class EnumConverter<TEntity extends Entity, SId> implements FieldConverter<TEntity, SId> {

    private final Class<? extends Enum<?>> cls;

    private final Map<String, Enum<?>> nameToValue;

    public EnumConverter(@NotNull Class<? extends Enum<?>> cls) {
        nameToValue = Maps.newHashMap();
        // getEnumConstants returns null for a class that is not an enum, so this rejects such
        // classes before anything is stored.
        if (cls.getEnumConstants() == null) {
            throw Exceptions.illegalArgument("Class %s does not represent Enum however it should!", cls.getName());
        }
        this.cls = cls;
        // Current names go in first so the alias pass below can find the constant each alias
        // points to.
        for (Enum<?> instance : cls.getEnumConstants()) {
            nameToValue.put(instance.name(), instance);
        }
        for (Field field : cls.getDeclaredFields()) {
            OldName oldNameAnnotation = field.getAnnotation(OldName.class);
            if (oldNameAnnotation != null) {
                if (field.isEnumConstant()) {
                    String oldName = oldNameAnnotation.value();
                    String newName = field.getName();
                    Enum<?> value = nameToValue.get(newName);
                    if (value != null) {
                        // An alias may not reuse a current name or an earlier alias; e.g. constant
                        // B marked @OldName("A") while constant A exists throws here.
                        if (nameToValue.get(oldName) == null) {
                            nameToValue.put(oldName, value);
                        } else {
                            throw Exceptions.illegalState("Invalid @OldName annotation. Enum %s is already defined in %s", oldName, cls.getName());
                        }
                    } else {
                        throw Exceptions.illegalArgument("Enum %s is not defined", newName);
                    }
                } else {
                    // @OldName on any other declared field of the enum is rejected.
                    throw Exceptions.illegalState("@OldName inside enums is applicable only to enum constants: %s", field);
                }
            }
        }
    }

    @Override
    public Object read(XMLStreamReader reader, Map<Guid, Entity> childEntities, ConversionContext<TEntity, SId> conversionContext, EntitiesCutoffStrategy entitiesCutoffStrategy) throws XMLStreamException {
        // Reads the whole element text with no trimming, so surrounding whitespace makes the name
        // unknown.
        String enumId = reader.getElementText();
        Enum<?> result = nameToValue.get(enumId);
        if (result == null) {
            throw new UndefinedEnumConstantException(cls, enumId);
        }
        return result;
    }

    @Override
    public void write(XMLStreamWriter sw, Object value, InternalEntitiesCache<Entity> childEntities, EntitiesCutoffStrategy entitiesCutoffStrategy) throws XMLStreamException {
        // Expects a non-null enum value; a null would fail on name().
        Enum<?> enumValue = (Enum) value;
        sw.writeCharacters(enumValue.name());
    }

    @Override
    public Object deepClone(Object value, IdentityHashMap<Object, Object> entitiesCloneMap, ConversionContext conversionContext, EntitiesCutoffStrategy entitiesCutoffStrategy, boolean newGuids, boolean onlyResolveReferences) {
        // Enum constants are singletons, so the clone is the same instance and newGuids has no
        // effect.
        return value;
    }

    @Override
    public boolean fixUndefinedEntities(Object value, ConversionContext<TEntity, SId> conversionContext, IdentityHashSet<Object> verifiedObjects, EntitiesCutoffStrategy entitiesCutoffStrategy) {
        return false;
    }

    @Override
    public void enumerateReferencedEntities(Object value, String subPath, IdentityHashSet<Object> verifiedObjects, EntitiesCutoffStrategy entitiesCutoffStrategy, XMLConverter.ReferenceVisitor<CachedEntity> visitor) {
        // no-op
    }
}
