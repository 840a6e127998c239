/*
 * The hierarchy of the profit and loss report. Net income is made of ordinary profit plus other
 * income less other expenses; ordinary profit of gross profit less expenses; gross profit of
 * income less cost of goods sold. Each account of an income or expense type is a node under the
 * node of its type, created when first asked for. Node ids are fixed (named after the message of
 * the node's name), so they match the predefined budget nodes.
 */
package resto.back.reports.pnl;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountType;
import resto.back.reports.TreeReportNode;
import resto.db.Guid;
import resto.db.LocalizableValue;
import resto.localization.generated.RestoReportResources;
import resto.utils.Exceptions;

public class ProfitAndLossAccountHierarchy {

    @NotNull
    private final TreeReportNode netProfitNode;
    @NotNull
    private final TreeReportNode ordinaryProfitNode;
    @NotNull
    private final TreeReportNode grossProfitNode;
    @NotNull
    private final Map<AccountType, TreeReportNode> typeNodes = new EnumMap<>(AccountType.class);
    @NotNull
    private final Map<Account, TreeReportNode> accountNodes = new HashMap<>();

    public ProfitAndLossAccountHierarchy() {
        netProfitNode = createNode(RestoReportResources.ProfitAndLossReport_net_income, null, false);
        ordinaryProfitNode = createNode(RestoReportResources.ProfitAndLossReport_ordinary_profit, netProfitNode, false);
        grossProfitNode = createNode(RestoReportResources.ProfitAndLossReport_gross_profit, ordinaryProfitNode, false);
        typeNodes.put(AccountType.INCOME, createNode(RestoReportResources.ProfitAndLossReport_income, grossProfitNode, false));
        typeNodes.put(AccountType.COST_OF_GOODS_SOLD, createNode(RestoReportResources.ProfitAndLossReport_cost_of_goods_sold, grossProfitNode, true));
        typeNodes.put(AccountType.EXPENSES, createNode(RestoReportResources.ProfitAndLossReport_expenses, ordinaryProfitNode, true));
        typeNodes.put(AccountType.OTHER_INCOME, createNode(RestoReportResources.ProfitAndLossReport_other_income, netProfitNode, false));
        typeNodes.put(AccountType.OTHER_EXPENSES, createNode(RestoReportResources.ProfitAndLossReport_other_expenses, netProfitNode, true));
    }

    private static TreeReportNode createNode(RestoReportResources name, @Nullable TreeReportNode parent, boolean negative) {
        return new TreeReportNode(Guid.named(name.getResId()), new LocalizableValue(name), parent, negative);
    }

    /**
     * Узлы статей отчета (без узлов счетов).
     */
    @NotNull
    public static Collection<TreeReportNode> getPredefinedNodes() {
        ProfitAndLossAccountHierarchy hierarchy = new ProfitAndLossAccountHierarchy();
        return Arrays.asList(hierarchy.netProfitNode, hierarchy.ordinaryProfitNode, hierarchy.grossProfitNode,
                hierarchy.typeNodes.get(AccountType.INCOME), hierarchy.typeNodes.get(AccountType.COST_OF_GOODS_SOLD),
                hierarchy.typeNodes.get(AccountType.EXPENSES), hierarchy.typeNodes.get(AccountType.OTHER_INCOME),
                hierarchy.typeNodes.get(AccountType.OTHER_EXPENSES));
    }

    @NotNull
    public TreeReportNode getNetProfitNode() {
        return netProfitNode;
    }

    /**
     * Узел типа счетов доходов или расходов.
     */
    @NotNull
    public TreeReportNode getAccountTypeNode(@NotNull AccountType accountType) {
        TreeReportNode node = typeNodes.get(accountType);
        if (node == null) {
            throw Exceptions.illegalArgument("Account type is not a profit and loss type: %s", accountType);
        }
        return node;
    }

    @NotNull
    public TreeReportNode getAccountNode(@NotNull Account account) {
        return accountNodes.computeIfAbsent(account,
                acc -> new TreeReportNode(acc.getId(), acc.getNameLocalized(), getAccountTypeNode(acc.getType()), false));
    }
}
