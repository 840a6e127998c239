/*
 * Builds document numbers from a numbering template. Each template element found in the template
 * gets a value provider, and building replaces that element's regex matches with the provider's
 * value. The counter element is filled last, and its value is advanced until the document number
 * manager reports the number unused for the document type and year. Each skipped value is recorded
 * in the shared numbering state. The same provider map also decides whether an edited document
 * needs renumbering, and, with the counter removed, it recovers the counter from an existing
 * number. Several public methods change that map, so a builder's behavior depends on earlier
 * calls.
 */
package resto.back.documents.numbering;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.core.RestoServiceLocator;
import resto.utils.Escape;

class DocumentNumberBuilder {
    private final DocumentNumberingSettings settings;
    private final DocumentNumberingState state;
    private final DocumentNumberManager manager = RestoServiceLocator.get(DocumentNumberManager.class);

    /** Содержит поля, для которых проверяется, изменились ли они. При обнаружении измения поля номер пересчитывается. */
    private final Map<DocumentNumberTemplateElement, NumberElementValueProvider> providersMap;

    /**
     * The state is assigned first because the settings are looked up from it, and the provider map
     * needs the settings' template; the manager field initializer has already run when this body
     * starts.
     */
    public DocumentNumberBuilder(DocumentNumberingState numberingState) {
        this.state = numberingState;
        this.settings = manager.getSettings(state);
        this.providersMap = buildProvidersMap(settings.getTemplate());
    }

    private Map<DocumentNumberTemplateElement, NumberElementValueProvider> buildProvidersMap(String pattern) {
        HashMap<DocumentNumberTemplateElement, NumberElementValueProvider> result = Maps.newHashMap();
        for (DocumentNumberTemplateElement numberTemplateElement : DocumentNumberTemplateElement.values()) {
            // An element is included if its pattern occurs anywhere in the template, so it gets
            // one provider however often it appears; replaceAll later fills every occurrence.
            if (numberTemplateElement.getRegexpPattern().matcher(pattern).find()) {
                result.put(numberTemplateElement, getValueProvider(numberTemplateElement));
            }
        }
        return result;
    }

    private NumberElementValueProvider getValueProvider(@NotNull DocumentNumberTemplateElement templateElement) {
        switch (templateElement) {
            case AUTOINCREMENT:
                // The generator starts from the counter stored in the state, padded to the width
                // of the counter placeholder in the template.
                return new AutoIncrementGenerator(state.getCurrentAutoIncrementValue(), getAutoIncrementWidth());
            case DEPARTMENT_ID:
                return new DepartmentCodeProvider();
            case YEAR_SHORT:
                return new DocumentDateProvider("yy");
            case YEAR_LONG:
                return new DocumentDateProvider("yyyy");
            case MONTH_SHORT:
                return new DocumentDateProvider("M");
            case MONTH:
                return new DocumentDateProvider("MM");
            case DAY_SHORT:
                return new DocumentDateProvider("d");
            case DAY:
                return new DocumentDateProvider("dd");
            case CASH_NUMBER:
                return new CashRegisterNumberProvider();
            case SESSION_NUMBER:
                return new SessionNumberProvider();
            case ORDER_NUMBER:
                return new OrderNumberProvider();
            case INVOICE_NUMBER:
                return new ConstantValueProvider("");
        }
        // Elements without a dedicated case get a constant equal to their own regex source text.
        return new ConstantValueProvider(templateElement.getRegexpPattern().pattern());
    }

    private int getAutoIncrementWidth() {
        Pattern pattern = DocumentNumberTemplateElement.AUTOINCREMENT.getRegexpPattern();
        Matcher matcher = pattern.matcher(settings.getTemplate());
        if (matcher.find()) {
            // Width is the length of the first counter placeholder found; a placeholder spanning
            // four characters gives width 4.
            return matcher.end() - matcher.start();
        }
        return 1;
    }

    @NotNull
    public String buildNumber() {
        return buildNumber(null);
    }

    @NotNull
    public String buildNumber(@Nullable AbstractDocument<?> document) {
        // The year is used only to scope the uniqueness check below.
        int year = DocumentNumberManager.documentYear(document);
        String number = settings.getTemplate();
        AutoIncrementGenerator autoIncrement = null;
        for (Map.Entry<DocumentNumberTemplateElement, NumberElementValueProvider> providerEntry : providersMap.entrySet()) {
            // The counter is held back so every other element is substituted first and uniqueness
            // is checked against the complete number.
            if (providerEntry.getKey() == DocumentNumberTemplateElement.AUTOINCREMENT && providerEntry.getValue() instanceof AutoIncrementGenerator) {
                autoIncrement = (AutoIncrementGenerator) providerEntry.getValue();
            } else {
                number = providerEntry.getKey().getRegexpPattern().matcher(number)
                        .replaceAll(providerEntry.getValue().getValue(state.getDocumentType(), document));
            }
        }
        if (autoIncrement != null) {
            // Keeping the prepared text lets each retry substitute a fresh counter value into the
            // same template rather than into the previous attempt.
            String preparedNumber = number;
            boolean isNumberUsed;
            do {
                number = DocumentNumberTemplateElement.AUTOINCREMENT.getRegexpPattern().matcher(preparedNumber)
                        .replaceAll(autoIncrement.getValue(state.getDocumentType(), document));
                // The loop ends only when the manager reports the number free; each taken number
                // moves the state's stored counter to the generator's current value.
                isNumberUsed = manager.isUsed(state.getDocumentType(), year, number);
                if (isNumberUsed) {
                    state.setCurrentAutoIncrementValue(autoIncrement.getValue());
                }
            } while (isNumberUsed);
        }
        return number;
    }

    /**
     * Определяет, нужно ли изменить номер документа в соответствии с шаблоном номера.
     *
     * @return {@code true} - если номер документа нужно изменить, иначе - {@code false}.
     */
    public boolean shouldNumberBeChanged(@Nullable AbstractDocument<?> oldDocument, @NotNull AbstractDocument<?> newDocument) {
        // если в шаблоне номера присутствует авто-приращение, то фиксируем значение счетчика,
        // извлеченное из текущего номера документа
        if (providersMap.containsKey(DocumentNumberTemplateElement.AUTOINCREMENT)) {
            NumberElementValueProvider provider = providersMap.get(DocumentNumberTemplateElement.AUTOINCREMENT);
            if (provider instanceof AutoIncrementGenerator) {
                // A separate builder does the extraction because extractAutoIncrementFrom removes
                // the counter provider from its own map, which would lose this builder's
                // generator.
                int autoIncrement = state.createBuilder().extractAutoIncrementFrom(newDocument);
                AutoIncrementGenerator autoIncrementGenerator = (AutoIncrementGenerator) provider;
                // A constant holding the document's own counter makes buildNumber reproduce that
                // counter instead of searching for a free one; the replacement stays for later
                // calls on this builder.
                providersMap.put(DocumentNumberTemplateElement.AUTOINCREMENT, new ConstantValueProvider(autoIncrementGenerator.formatValue(autoIncrement)));
            }
        }

        // The result is true only when a tracked element differs between versions and the rebuilt
        // number also differs from the current one; the rebuild is skipped when nothing changed.
        return isValueChanged(oldDocument, newDocument) && !Objects.equal(newDocument.getDocumentNumber(), buildNumber(newDocument));
    }

    private boolean isValueChanged(@Nullable AbstractDocument<?> oldDocument, @NotNull AbstractDocument<?> newDocument) {
        for (NumberElementValueProvider valueProvider : providersMap.values()) {
            // Any single provider reporting a change is enough; a null old document is passed on
            // to the providers.
            if (valueProvider.isValueChanged(oldDocument, newDocument)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Извлекает значение счетчика из номера документа.
     * @param document документ
     * @return значение счетчика, либо 0, если его не удалось извлечь
     */
    public int extractAutoIncrementFrom(AbstractDocument<?> document)
    {
        String documentNumber = document.getDocumentNumber();

        // A template that has elements but no counter yields 0.
        if (!providersMap.isEmpty() && !providersMap.containsKey(DocumentNumberTemplateElement.AUTOINCREMENT)) return 0;

        // счетчик "вырезаем", чтобы он остался в номере маркером
        providersMap.remove(DocumentNumberTemplateElement.AUTOINCREMENT);

        // эталонная строка шаблона в виде строки без счетчика
        String docNumberWithoutReplacedAutoIncrement = Escape.regexp(buildNumber(document));

        // паттерн для поиска счетчика
        Pattern autoIncrementMarkerPattern = DocumentNumberTemplateElement.AUTOINCREMENT.getRegexpPattern();

        // производим замену
        Matcher autoIncrementMarkerMatcher = autoIncrementMarkerPattern.matcher(docNumberWithoutReplacedAutoIncrement);
        // Each counter placeholder becomes a group of 1 to 9 digits, which keeps parseInt within
        // int range (at most 999999999); quoteReplacement stops replaceAll from treating the
        // backslash as an escape.
        String extractPattern = autoIncrementMarkerMatcher.replaceAll(Matcher.quoteReplacement("(\\d{1,9})"));
        // The anchors require the whole document number to match. For example, if everything else
        // renders as prefix P, the number P0042 gives 42, while a different prefix or ten counter
        // digits gives 0.
        String extractWholeStringPattern = "^" + extractPattern + "$";

        // клепаем паттерн
        Pattern pattern = Pattern.compile(extractWholeStringPattern);
        Matcher matcher = pattern.matcher(documentNumber);

        // Only group 1 is read, so with several counter placeholders the first one's digits are
        // returned.
        return (matcher.find())
                ? Integer.parseInt(matcher.toMatchResult().group(1))
                : 0;
    }
}
