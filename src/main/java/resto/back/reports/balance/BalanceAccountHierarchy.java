/*
 * The hierarchy of the balance sheet: assets, with a node per asset account type; and liabilities
 * with equity, holding the liabilities (a node per liability type), and the equity (a node per
 * equity type, the retained earnings of the past and the net income of the period). Income and
 * expense accounts go under the net income, together with the past earnings taken back out of it,
 * so the net income shows the period's result. Each account is a node under its type's node,
 * created when first asked for.
 */
package resto.back.reports.balance;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountType;
import resto.back.accounting.AccountTypeGroup;
import resto.back.reports.TreeReportNode;
import resto.db.Guid;
import resto.db.LocalizableValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoReportResources;

public class BalanceAccountHierarchy {

    private static final String REPORT_CODE = "BalanceReport";

    @NotNull
    private final TreeReportNode assetsNode;
    @NotNull
    private final TreeReportNode liabilitiesEquityNode;
    @NotNull
    private final TreeReportNode netIncomeNode;
    @NotNull
    private final TreeReportNode retainedEarningsNode;
    @NotNull
    private final TreeReportNode retainedEarningsNegatedNode;
    @NotNull
    private final Map<AccountType, TreeReportNode> typeNodes = new EnumMap<>(AccountType.class);
    @NotNull
    private final Map<Account, TreeReportNode> accountNodes = new HashMap<>();

    public BalanceAccountHierarchy() {
        assetsNode = createNode("assets", new LocalizableValue(AccountTypeGroup.ASSETS), null);
        liabilitiesEquityNode = createNode("liabilities_equity", message("liabilities_equity"), null);
        TreeReportNode liabilitiesNode = createNode("liabilities", new LocalizableValue(AccountTypeGroup.LIABILITIES), liabilitiesEquityNode);
        TreeReportNode equityNode = createNode("equity", new LocalizableValue(AccountTypeGroup.EQUITY), liabilitiesEquityNode);

        for (AccountType type : AccountType.values()) {
            if (type.getGroup() == AccountTypeGroup.ASSETS) {
                typeNodes.put(type, createNode(type.name(), new LocalizableValue(type), assetsNode));
            } else if (type.getGroup() == AccountTypeGroup.LIABILITIES) {
                typeNodes.put(type, createNode(type.name(), new LocalizableValue(type), liabilitiesNode));
            } else if (type.getGroup() == AccountTypeGroup.EQUITY) {
                typeNodes.put(type, createNode(type.name(), new LocalizableValue(type), equityNode));
            }
        }
        retainedEarningsNode = createNode("retained_earnings", message("retained_earnings"), equityNode);
        netIncomeNode = createNode("net_income", new LocalizableValue(RestoReportResources.ProfitAndLossReport_net_income), equityNode);
        retainedEarningsNegatedNode = createNode("retained_earnings_negated", message("retained_earnings"), netIncomeNode);
    }

    private static LocalizableValue message(String code) {
        return new LocalizableValue((String) null, LocalizationUtil.getMessage(REPORT_CODE + "_" + code));
    }

    private static TreeReportNode createNode(String code, LocalizableValue name, @Nullable TreeReportNode parent) {
        return new TreeReportNode(Guid.named(REPORT_CODE + "_" + code), name, parent, false);
    }

    @NotNull
    public TreeReportNode getAssetsNode() {
        return assetsNode;
    }

    @NotNull
    public TreeReportNode getLiabilitiesEquityNode() {
        return liabilitiesEquityNode;
    }

    @NotNull
    public TreeReportNode getNetIncomeNode() {
        return netIncomeNode;
    }

    /**
     * Нераспределенная прибыль прошлых периодов.
     */
    @NotNull
    public TreeReportNode getRetainedEarningsNode() {
        return retainedEarningsNode;
    }

    /**
     * Past earnings taken back out of the net income.
     */
    @NotNull
    public TreeReportNode getRetainedEarningsNegatedNode() {
        return retainedEarningsNegatedNode;
    }

    @NotNull
    public TreeReportNode getAccountNode(@NotNull Account account) {
        return accountNodes.computeIfAbsent(account, acc -> {
            TreeReportNode parent = typeNodes.get(acc.getType());
            return new TreeReportNode(acc.getId(), acc.getNameLocalized(), parent != null ? parent : netIncomeNode, false);
        });
    }
}
