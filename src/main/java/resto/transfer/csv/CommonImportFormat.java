/*
 * Base for CSV-style importers: it keeps an immutable copy of the field importers that make up the
 * format and collects user-facing messages. Static helpers decide whether a row holds any text and
 * check that required fields, or one of their alternatives, are filled, and preprocess trims
 * values before import. Subclasses implement importData, while clearing and extra parameters stay
 * unsupported or empty unless overridden.
 */
package resto.transfer.csv;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.db.Entity;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.Exceptions;

@SuppressWarnings({"AbstractClassNeverImplemented"})
public abstract class CommonImportFormat<T extends Entity, A> extends AbstractExchangeFormat<T, A> {
    @NotNull
    protected final ImmutableList<FieldImporter<T, A>> format;

    protected final @NotNull List<String> messages = Lists.newLinkedList();

    protected CommonImportFormat(@NotNull Class<T> entityClass,
                                 @NotNull String title,
                                 @NotNull String description,
                                 @NotNull String defaultFileName,
                                 @NotNull Collection<FieldImporter<T, A>> format) {
        super(entityClass, title, description, defaultFileName);
        this.format = ImmutableList.copyOf(format);
    }

    // A row counts as data if any value has non-whitespace text, so rows of only empty or blank
    // cells are skipped.
    protected static boolean hasData(Map<Field, String> data) {
        for (String item : data.values()) {
            if (StringUtils.hasText(item)) {
                return true;
            }
        }
        return false;
    }

    // Only fields present as keys in the row are checked, and a required field in a choice
    // category is checked only when it is the chosen one. An empty required field passes if any
    // alternative has text. For example, a required field with alternatives {X} fails only when
    // both it and X are blank. The error names the field alone, or the whole group when
    // alternatives exist.
    protected static void checkData(Map<Field, String> data,
                                    Map<String, Object> parameters) {
        for (Map.Entry<Field, String> entry : data.entrySet()) {
            Field field = entry.getKey();
            Set<Field> alternativeFields = field.getAlternativeFields();
            if (field.isRequired()) {
                String choiceCategory = field.getChoiceCategory();
                if (choiceCategory != null && !field.getName().equals(parameters.get(choiceCategory))) {
                    continue;
                }
                if (!StringUtils.hasText(entry.getValue())) {
                    boolean hasValue = false;
                    for (Field alternativeField : alternativeFields) {
                        if (StringUtils.hasText(data.get(alternativeField))) {
                            hasValue = true;
                            break;
                        }
                    }
                    if (!hasValue) {
                        boolean noAlternatives = alternativeFields.isEmpty();
                        // The field joins its alternatives so that the message lists the whole
                        // group.
                        alternativeFields.add(field);
                        String message = noAlternatives
                                ? LocalizationUtil.getMessage(RestoServerResources.Import_required_field_missed,
                                field.getName())
                                : LocalizationUtil.getMessage(RestoServerResources.Import_required_alternative_field_missed,
                                alternativeFields);
                        throw Exceptions.illegalArgument(message);
                    }
                }
            }
        }
    }

    public abstract Collection<T> importData(DataSource dataSource,
                                             Map<String, Object> choiceMap);

    /**
     * Обрезает пробелы у значений строки данных.
     *
     * @param data данные из ресурса.
     * @return данные с обрезанными значениями.
     */
    protected Map<Field, String> preprocess(Map<Field, String> data) {
        // Maps.transformValues returns a lazy view, so trimming is repeated on each lookup and
        // null values stay null.
        return Maps.transformValues(data, value -> value != null ? value.trim() : null);
    }

    public boolean isClearSupported() {
        return false;
    }

    public void clearExisting() {
        // Always throws unless overridden; it pairs with isClearSupported, which returns false by
        // default.
        throw new UnsupportedOperationException(LocalizationUtil.getMessage(RestoServerResources.ImportCsv_ClearIsNotSupported));
    }

    public @NotNull Collection<FieldImporter<T, A>> getFormat() {
        return format;
    }

    public Map<String, String> getParameters() {
        return Collections.emptyMap();
    }

    public @Nullable String getAdditionalReportInfo() {
        return null;
    }

    public Iterable<String> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    public Iterable<String> getEscapedMessages() {
        // Builds a new list with each message HTML-escaped for display in a page.
        return messages.stream().map(StringEscapeUtils::escapeHtml4).collect(Collectors.toList());
    }

    public boolean isTransactional() {
        // AbstractImporter uses this to decide whether it saves entities through the entity
        // manager.
        return true;
    }
}
