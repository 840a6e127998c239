/*
 * Holds the data of a cash flow report: sums grouped by category and then by account, split into
 * positive and negative, plus account balances at the start and end of the period. The main
 * constructor takes flat maps keyed by (category, account) pairs and regroups them through
 * fillMap. Pairs with a null category go into separate maps that have no category level. The
 * balance maps are stored exactly as passed.
 */
package resto.back.accounting;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.utils.Pair;

/**
 * Отчет о движении денежных средств
 */
@DataClass
public class CashFlowReportDTO {

    /**
     * Сгруппированные положительные суммы
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<CashFlowCategory, Map<Account, BigDecimal>> positiveSums;

    /**
     * Сгруппированные отрицательные суммы
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<CashFlowCategory, Map<Account, BigDecimal>> negativeSums;

    /**
     * Положительные суммы по операциям, для которых не установлена категория
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<Account, BigDecimal> positiveSumsWithoutCategory;

    /**
     * Отрицательные суммы по операциям, для которых не установлена категория
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<Account, BigDecimal> negativeSumsWithoutCategory;

    /**
     * На начало периода
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<Account, BigDecimal> startBalances;

    /**
     * На конец перидоа
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<Account, BigDecimal> endBalances;

    /**
     * Конструктор для value
     */
    @SuppressWarnings("UnusedDeclaration")
    public CashFlowReportDTO() {
        // Leaves every map null, so on an instance built this way all getters return null.
        positiveSums = null;
        negativeSums = null;
        positiveSumsWithoutCategory = null;
        negativeSumsWithoutCategory = null;
        startBalances = null;
        endBalances = null;
    }

    /**
     * Конструктор
     * @param positiveSums положительные суммы
     * @param negativeSums отрицательные суммы
     * @param startBalances остатки на начало периода
     * @param endBalances остатки на конец периода
     */
    public CashFlowReportDTO(@org.jetbrains.annotations.NotNull final Map<Pair<CashFlowCategory, Account>, BigDecimal> positiveSums,
                             @org.jetbrains.annotations.NotNull final Map<Pair<CashFlowCategory, Account>, BigDecimal> negativeSums,
                             @org.jetbrains.annotations.NotNull final Map<Account, BigDecimal> startBalances,
                             @org.jetbrains.annotations.NotNull final Map<Account, BigDecimal> endBalances) {
        // Fresh HashMaps are created here and filled below, so the caller's pair-keyed maps are
        // neither kept nor modified.
        this.positiveSums = Maps.newHashMap();
        this.negativeSums = Maps.newHashMap();
        positiveSumsWithoutCategory = Maps.newHashMap();
        negativeSumsWithoutCategory = Maps.newHashMap();

        fillMap(this.positiveSums, positiveSumsWithoutCategory, positiveSums);
        fillMap(this.negativeSums, negativeSumsWithoutCategory, negativeSums);

        // These two maps are assigned directly rather than copied, so later changes to the
        // caller's maps show up in the report.
        this.startBalances = startBalances;
        this.endBalances = endBalances;
    }

    /**
     * Заполнить структуры мапов (структуры для вывода)
     * @param mapToFill заполняемый мап
     * @param mapToFillIfNoCategory заполняемый мап для операций без категории
     * @param sourceMap мап из которого надо взять данные
     */
    private static void fillMap(@org.jetbrains.annotations.NotNull Map<CashFlowCategory, Map<Account, BigDecimal>> mapToFill,
                                @org.jetbrains.annotations.NotNull Map<Account, BigDecimal> mapToFillIfNoCategory,
                                @org.jetbrains.annotations.NotNull Map<Pair<CashFlowCategory, Account>, BigDecimal> sourceMap){
        // The source is a map, so each (category, account) pair occurs only once. Each inner put
        // below therefore writes a new account entry rather than overwriting one.
        for(Map.Entry<Pair<CashFlowCategory,Account>,BigDecimal> entry : sourceMap.entrySet()){
            CashFlowCategory category = entry.getKey().getFirst();
            // A null category selects the no-category map, which is never null. The creation
            // branch below is therefore reached only the first time a real category is seen, so
            // category.getParentCategory() there never runs on null.
            Map<Account, BigDecimal> accountSumsMap = category != null? mapToFill.get(category) : mapToFillIfNoCategory;

            if(accountSumsMap == null){
                accountSumsMap = Maps.newHashMap();
                mapToFill.put(category, accountSumsMap);
                // Добавляем пустые записи для всех ещё не учтённых родительских категорий
                CashFlowCategory parentCategory = category.getParentCategory();
                // Stops at the first ancestor already present, because that ancestor's own
                // ancestors were added when it was. Example: entry (C, acc1)=10, with C under B
                // under A, yields C={acc1=10}, B={} and A={}. A later entry (B, acc2)=5 finds B's
                // existing empty map and fills it. As a result, parents appear in the report even
                // without sums of their own.
                while(parentCategory != null && !mapToFill.containsKey(parentCategory)){
                    mapToFill.put(parentCategory, new HashMap<>());
                    parentCategory = parentCategory.getParentCategory();
                }
            }

            accountSumsMap.put(entry.getKey().getSecond(), entry.getValue());
        }
    }

    @org.jetbrains.annotations.NotNull
    public Map<CashFlowCategory, Map<Account, BigDecimal>> getPositiveSums() {
        return positiveSums;
    }

    @org.jetbrains.annotations.NotNull
    public Map<CashFlowCategory, Map<Account, BigDecimal>> getNegativeSums() {
        return negativeSums;
    }

    @org.jetbrains.annotations.NotNull
    public Map<Account, BigDecimal> getStartBalances() {
        return startBalances;
    }

    @org.jetbrains.annotations.NotNull
    public Map<Account, BigDecimal> getEndBalances() {
        return endBalances;
    }
}
