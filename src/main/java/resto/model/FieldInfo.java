/*
 * Describes one persisted field: its name, type, nullability and default-value flag, plus optional
 * mapping details such as column, Hibernate type, enum storage, embedding, large-object storage
 * and attribute overrides. The change records read these getters to decide whether a field changed
 * between two models.
 */
package resto.model;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.persistence.EnumType;

import org.jetbrains.annotations.Nullable;

public class FieldInfo extends AbstractInfo {

    private TypeInfo type;

    private boolean hasDefaultValue = false;
    private boolean nullable = true;

    @Nullable
    private String hibernateType;
    @Nullable
    private ColumnInfo column;

    @Nullable
    private Boolean embedded;

    @Nullable
    private List<AttributeOverrideInfo> attributeOverrides;

    @Nullable
    private Boolean lob;

    @Nullable
    private EnumType enumeratedType;

    /**
     * Leaves the field defaults: no default value, nullable, and null for every other attribute.
     */
    protected FieldInfo() {
    }

    public FieldInfo(String name, TypeInfo type, boolean hasDefaultValue, boolean nullable, @Nullable String hibernateType, @Nullable ColumnInfo column, boolean embedded, boolean lob, @Nullable EnumType enumeratedType, @Nullable List<AttributeOverrideInfo> attributeOverrides) {
        super(name);
        this.type = type;
        this.hasDefaultValue = hasDefaultValue;
        this.nullable = nullable;
        this.hibernateType = hibernateType;
        this.column = column;
        // A false flag is stored as null, so embedded and lob only ever hold true or null.
        this.embedded = embedded ? true : null;
        this.lob = lob ? true : null;
        this.enumeratedType = enumeratedType;
        // The caller's list is kept as given, not copied.
        this.attributeOverrides = attributeOverrides;
    }

    public TypeInfo getType() {
        return type;
    }

    public boolean hasDefaultValue() {
        return hasDefaultValue;
    }

    /**
     * Delegates to the type; a field without a type yields an empty set rather than null.
     */
    public Set<String> collectTypeNames() {
        if (this.getType() != null) {
            return this.getType().collectTypeNames();
        } else {
            return Collections.emptySet();
        }
    }

    public boolean isNullable() {
        return nullable;
    }

    @Nullable
    public String getHibernateType() {
        return hibernateType;
    }

    @Nullable
    public ColumnInfo getColumn() {
        return column;
    }

    @Nullable
    public Boolean isEmbeddedOrNull() {
        // Returns true or null, never false, matching how the constructor stores the flag.
        return embedded != null && embedded == true ? true : null;
    }

    @Nullable
    public List<AttributeOverrideInfo> getAttributeOverridesUnmodifiable() {
        // Read-only view over the stored list; null stays null instead of becoming an empty list.
        return attributeOverrides == null ? null : Collections.unmodifiableList(attributeOverrides);
    }

    @Nullable
    public Boolean isLobOrNull() {
        return lob != null && lob == true ? true : null;
    }

    @Nullable
    public EnumType getEnumeratedType() {
        return enumeratedType;
    }

    @Override
    public String toString() {
        // A nullable field without a default ends in "(nullable)", a non-null one with a default
        // in "(notNull, hasDefaultValue)".
        String isNullableString = nullable ? "nullable" : "notNull";
        String hasDefaultValueString = hasDefaultValue ? (", hasDefaultValue") : "";
        return "field " + getType().toString() + " " + getName() + " (" + isNullableString + hasDefaultValueString + ")";
    }
}
